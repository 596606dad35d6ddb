/*
 * Checks an action asset against structural and timing rules and collects every problem it finds
 * as a Chinese message instead of stopping at the first one. validate walks the asset in a fixed
 * order: slot configuration, version and identity, model, blend and per-bone curves, root motion,
 * head look and camera curves, segments, then windows and markers, and finally the links between
 * sections. The two private helpers append to the same error list that validate owns. Optional
 * arguments turn on checks that need outside data, such as the animation length, the set of bones
 * and segment durations. Window and marker IDs and notify graph refs share one set each, so
 * duplicates across both lists are caught.
 */
package cn.velvatec.action.asset

import cn.velvatec.action.notifications.registry.ActionEntryKind
import cn.velvatec.action.notifications.registry.ActionEntryTypeRegistry
import cn.velvatec.sheet.reaction.CombatReactionTableNameRules
import java.util.UUID
import kotlin.math.abs

/**
 * Window and marker type IDs are resolved through the registry, which defaults to the standard one
 * when none is passed.
 */
class ActionAssetValidator(
    private val registry: ActionEntryTypeRegistry = ActionEntryTypeRegistry.standard(),
) {
    /**
     * No check returns early, so one asset can yield many messages, and an empty result means
     * every check passed; each null optional argument skips only the checks that depend on it.
     */
    fun validate(
        asset: ActionAsset,
        animationLength: Double? = null,
        slotConfiguration: ActionSlotConfiguration? = null,
        availableBones: Set<String>? = null,
        animationDurationOf: ((ActionAnimationSegment) -> Double?)? = null,
        windowMarkerLength: Double? = null,
    ): ActionValidationResult {
        val errors = mutableListOf<String>()
        // Slot configuration errors come first and carry a prefix so they can be told apart from
        // asset errors; a null configuration also skips the missing-slot lookup below.
        slotConfiguration
            ?.validate()
            ?.errors
            ?.forEach { errors += "插槽配置：$it" }
        // Schema versions from the oldest supported one up to the current one are accepted.
        if (asset.schemaVersion !in ActionAsset.MIN_SUPPORTED_SCHEMA_VERSION..ActionAsset.CURRENT_SCHEMA_VERSION) {
            errors += "不支持的动作资产版本。"
        }
        if (asset.id.isBlank()) {
            errors += "Action ID 不能为空。"
        }
        // Only a non-null slot binding is checked, and the checks can stack: a binding of a single
        // space fails both the blank and the padding check.
        asset.slotId?.let { binding ->
            if (binding.isBlank()) {
                errors += "Action 插槽不能为空。"
            }
            if (binding != binding.trim()) {
                errors += "Action 插槽两端不能有空格。"
            }
            if (slotConfiguration != null && slotConfiguration.groupForSlot(binding) == null) {
                errors += "Action 指向了不存在的插槽。"
            }
        }
        if (!ActionResourceId.isValid(asset.model.modelId)) {
            errors += "绑定模型无效。"
        }
        if (asset.model.modelType.isBlank()) {
            errors += "模型类型不能为空。"
        }
        // The isFinite test is what rejects NaN, since NaN < 0.0 is false and would pass the range
        // test alone.
        if (!asset.blend.enterTime.isFinite() || asset.blend.enterTime < 0.0) {
            errors += "进入时间不能小于 0。"
        }
        if (!asset.blend.exitTime.isFinite() || asset.blend.exitTime < 0.0) {
            errors += "退出时间不能小于 0。"
        }
        // Starting at negative infinity lets the first key pass the ordering check; equal times
        // count as not increasing, so keys at 0.5 and 0.5 fail.
        var previousBlendTime = Double.NEGATIVE_INFINITY
        // A NaN, infinite or negative animation length is treated as unknown, which skips every
        // length-bound check rather than flagging every key.
        val validAnimationLength = animationLength?.takeIf { it.isFinite() && it >= 0.0 }
        asset.blend.keys.forEach { key ->
            if (!key.time.isFinite() || key.time < 0.0) {
                errors += "混合曲线时间无效。"
            }
            if (!key.weight.isFinite() || key.weight !in 0.0..1.0) {
                errors += "混合曲线权重必须在 0 到 1 之间。"
            }
            if (key.time <= previousBlendTime) {
                errors += "混合曲线关键点时间必须递增。"
            }
            // TIME_EPSILON gives slack at the end: with a length of 2.0, a key at 2.0000005 passes
            // and one at 2.00001 fails.
            if (validAnimationLength != null && key.time > validAnimationLength + TIME_EPSILON) {
                errors += "混合曲线关键点超过动画长度。"
            }
            previousBlendTime = key.time
        }
        // The last blend key must fade to weight zero and, when the length is known, sit on the
        // end: with a length of 1.5, a last key at 1.49 fails. An empty key list skips both
        // checks.
        asset.blend.keys.lastOrNull()?.let { terminal ->
            if (abs(terminal.weight) > 0.000001) {
                errors += "混合曲线结束权重必须为 0。"
            }
            if (validAnimationLength != null && abs(terminal.time - validAnimationLength) > TIME_EPSILON) {
                errors += "混合曲线最后一个关键点必须位于 Action 末尾。"
            }
        }
        // Names are stored lowercased, so "Head" and "head" count as the same bone here, while the
        // availableBones lookup below is case-sensitive.
        val curveBones = mutableSetOf<String>()
        asset.blend.boneCurves.forEachIndexed { curveIndex, curve ->
            val label = "第 ${curveIndex + 1} 条分骨骼曲线"
            val boneName = curve.boneName.trim()
            if (boneName.isEmpty()) {
                errors += "$label 的骨骼不能为空。"
            }
            if (boneName != curve.boneName) {
                errors += "$label 的骨骼名称两端不能有空格。"
            }
            // The empty-name guard keeps a blank bone from also being reported as a duplicate of
            // another blank bone.
            if (boneName.isNotEmpty() && !curveBones.add(boneName.lowercase())) {
                errors += "$label 与其他分骨骼曲线使用了同一骨骼。"
            }
            if (boneName.isNotEmpty() && availableBones != null && boneName !in availableBones) {
                errors += "$label 指向不存在的骨骼：$boneName。"
            }
            if (!curve.enterTime.isFinite() || curve.enterTime < 0.0) {
                errors += "$label 的进入时间不能小于 0。"
            }
            if (!curve.exitTime.isFinite() || curve.exitTime < 0.0) {
                errors += "$label 的退出时间不能小于 0。"
            }
            // Ordering restarts for each curve, and each curve's keys follow the same time, weight
            // and length rules as the blend keys.
            var previousCurveTime = Double.NEGATIVE_INFINITY
            curve.keys.forEach { key ->
                if (!key.time.isFinite() || key.time < 0.0) {
                    errors += "$label 的时间无效。"
                }
                if (!key.weight.isFinite() || key.weight !in 0.0..1.0) {
                    errors += "$label 的权重必须在 0 到 1 之间。"
                }
                if (key.time <= previousCurveTime) {
                    errors += "$label 的采样点时间必须递增。"
                }
                if (validAnimationLength != null && key.time > validAnimationLength + TIME_EPSILON) {
                    errors += "$label 的采样点超过动画长度。"
                }
                previousCurveTime = key.time
            }
            // Each per-bone curve must also end at weight zero on the action's end, the same as
            // the main blend curve.
            curve.keys.lastOrNull()?.let { terminal ->
                if (abs(terminal.weight) > 0.000001) {
                    errors += "$label 的结束权重必须为 0。"
                }
                if (validAnimationLength != null && abs(terminal.time - validAnimationLength) > TIME_EPSILON) {
                    errors += "$label 的最后一个采样点必须位于 Action 末尾。"
                }
            }
        }
        if (asset.rootMotion.rootBoneName.isBlank()) {
            errors += "根运动骨骼不能为空。"
        }
        if (!asset.rootMotion.rootMotionWeight.isFinite() || asset.rootMotion.rootMotionWeight !in 0.0..1.0) {
            errors += "根运动比例必须在 0 到 1 之间。"
        }
        // The root motion weight curve is optional, but when present it needs at least one key;
        // unlike the blend curves, no final weight or final time is required.
        asset.rootMotion.weightCurve?.let { curve ->
            if (curve.keys.isEmpty()) {
                errors += "根运动权重曲线至少需要一个关键点。"
            }
            var previousRootMotionWeightTime = Double.NEGATIVE_INFINITY
            curve.keys.forEach { key ->
                if (!key.time.isFinite() || key.time < 0.0) {
                    errors += "根运动权重曲线时间无效。"
                }
                if (!key.weight.isFinite() || key.weight !in 0.0..1.0) {
                    errors += "根运动权重曲线必须在 0 到 1 之间。"
                }
                if (key.time <= previousRootMotionWeightTime) {
                    errors += "根运动权重曲线关键点时间必须递增。"
                }
                if (validAnimationLength != null && key.time > validAnimationLength + TIME_EPSILON) {
                    errors += "根运动权重曲线关键点超过动画长度。"
                }
                previousRootMotionWeightTime = key.time
            }
        }
        // The head look curve follows the same rules as the root motion curve, with its own
        // messages.
        asset.headLook.animationWeightCurve?.let { curve ->
            if (curve.keys.isEmpty()) {
                errors += "头部动画占比曲线至少需要一个关键点。"
            }
            var previousHeadLookWeightTime = Double.NEGATIVE_INFINITY
            curve.keys.forEach { key ->
                if (!key.time.isFinite() || key.time < 0.0) {
                    errors += "头部动画占比曲线时间无效。"
                }
                if (!key.weight.isFinite() || key.weight !in 0.0..1.0) {
                    errors += "头部动画占比曲线必须在 0 到 1 之间。"
                }
                if (key.time <= previousHeadLookWeightTime) {
                    errors += "头部动画占比曲线关键点时间必须递增。"
                }
                if (validAnimationLength != null && key.time > validAnimationLength + TIME_EPSILON) {
                    errors += "头部动画占比曲线关键点超过动画长度。"
                }
                previousHeadLookWeightTime = key.time
            }
        }
        // The camera curve follows the same rules again.
        asset.camera.weightCurve?.let { curve ->
            if (curve.keys.isEmpty()) {
                errors += "摄像机权重曲线至少需要一个关键点。"
            }
            var previousCameraWeightTime = Double.NEGATIVE_INFINITY
            curve.keys.forEach { key ->
                if (!key.time.isFinite() || key.time < 0.0) {
                    errors += "摄像机权重曲线时间无效。"
                }
                if (!key.weight.isFinite() || key.weight !in 0.0..1.0) {
                    errors += "摄像机权重曲线必须在 0 到 1 之间。"
                }
                if (key.time <= previousCameraWeightTime) {
                    errors += "摄像机权重曲线关键点时间必须递增。"
                }
                if (validAnimationLength != null && key.time > validAnimationLength + TIME_EPSILON) {
                    errors += "摄像机权重曲线关键点超过动画长度。"
                }
                previousCameraWeightTime = key.time
            }
        }
        // Only a lower bound applies to the yaw scale, so any finite value of 0 or more is
        // accepted.
        if (!asset.rootMotion.rootYawScale.isFinite() || asset.rootMotion.rootYawScale < 0.0) {
            errors += "RootYaw 比例不能小于 0。"
        }
        if (!asset.rootMotion.vanillaMovementRetention.isFinite() ||
            asset.rootMotion.vanillaMovementRetention !in 0.0..1.0
        ) {
            errors += "原版移动保留率必须在 0 到 1 之间。"
        }
        // Segment IDs are kept apart from window and marker IDs, so a segment may share an ID with
        // a window without an error.
        val segmentIds = mutableSetOf<UUID>()
        asset.segments.forEachIndexed { index, segment ->
            if (!segmentIds.add(segment.id)) {
                errors += "第 ${index + 1} 个动画片段的 ID 重复。"
            }
            val hasAnimation = segment.animationName.isNotBlank()
            val hasReaction = segment.reactionTableId?.trim()?.isNotEmpty() == true
            // A segment must have exactly one source: both a fixed animation and a reaction table,
            // or neither, raise the same error. A null reaction table counts as absent.
            if (hasAnimation == hasReaction) {
                errors += "第 ${index + 1} 个动画片段必须且只能选择固定动画或反应表。"
            }
            // hasReaction is only true when reactionTableId is non-null, so the assertion does not
            // throw here; the name is checked after trimming.
            if (hasReaction && !CombatReactionTableNameRules.isValid(segment.reactionTableId!!.trim())) {
                errors += "第 ${index + 1} 个动画片段的反应表 ID 无效。"
            }
            if (!segment.startTime.isFinite() || segment.startTime < 0.0) {
                errors += "第 ${index + 1} 个动画片段起点无效。"
            }
            // Both bounds are inclusive: 10.0 passes and 0.05 fails.
            if (!segment.speedMultiplier.isFinite() ||
                segment.speedMultiplier !in 0.1..10.0
            ) {
                errors += "第 ${index + 1} 个动画片段速度必须在 0.1 到 10.0 之间。"
            }
        }
        // The minimum start is used rather than the first element, so segments stored as 0.5 then
        // 0.0 still pass.
        if (asset.segments.isNotEmpty() && abs(asset.segments.minOf { it.startTime }) > TIME_EPSILON) {
            errors += "第一个动画片段必须从 0 开始。"
        }

        // ids and graphRefs are shared by windows and markers; sectionNames is filled here and
        // read again by the next-section check at the end.
        val ids = mutableSetOf<UUID>()
        val graphRefs = mutableSetOf<String>()
        val sectionNames = mutableSetOf<String>()
        val sectionTimes = mutableListOf<Double>()
        // windowMarkerLength overrides animationLength, but an invalid override becomes null
        // instead of falling back, which disables these bounds.
        val validWindowMarkerLength = (windowMarkerLength ?: animationLength)
            ?.takeIf { it.isFinite() && it >= 0.0 }
        asset.windows.forEachIndexed { index, window ->
            if (!ids.add(window.id)) {
                errors += "第 ${index + 1} 个窗口的 ID 重复。"
            }
            validateType(window.typeId, ActionEntryKind.WINDOW, "窗口", index, errors)
            if (window.name.isBlank()) {
                errors += "第 ${index + 1} 个窗口名称为空。"
            }
            if (!window.startTime.isFinite() || window.startTime < 0.0) {
                errors += "第 ${index + 1} 个窗口起点无效。"
            }
            // The end must be strictly after the start, so a zero-length window fails.
            if (!window.endTime.isFinite() || window.endTime <= window.startTime) {
                errors += "第 ${index + 1} 个窗口终点无效。"
            }
            if (validWindowMarkerLength != null && window.endTime > validWindowMarkerLength + TIME_EPSILON) {
                errors += "第 ${index + 1} 个窗口超过动画长度。"
            }
            if (window.trackIndex < 0) {
                errors += "第 ${index + 1} 个窗口轨道无效。"
            }
            // Windows of a type that supports notify graphs must carry a valid, unused graph ref;
            // other windows must leave the ref blank.
            if (registry.windowTypes.supportsNotifyGraph(window.typeId)) {
                validateNotifyGraphRef(window.notifyGraphRef, graphRefs, "窗口", index, errors)
            } else if (window.notifyGraphRef.isNotBlank()) {
                errors += "第 ${index + 1} 个窗口类型不支持通知子图。"
            }
        }
        asset.markers.forEachIndexed { index, marker ->
            if (!ids.add(marker.id)) {
                errors += "第 ${index + 1} 个标记的 ID 重复。"
            }
            validateType(marker.typeId, ActionEntryKind.MARKER, "标记", index, errors)
            if (marker.name.isBlank()) {
                errors += "第 ${index + 1} 个标记名称为空。"
            }
            if (!marker.time.isFinite() || marker.time < 0.0) {
                errors += "第 ${index + 1} 个标记时间无效。"
            }
            if (validWindowMarkerLength != null && marker.time > validWindowMarkerLength + TIME_EPSILON) {
                errors += "第 ${index + 1} 个标记超过动画长度。"
            }
            if (marker.trackIndex < 0) {
                errors += "第 ${index + 1} 个标记轨道无效。"
            }
            // Names are compared after normalizeName, and blank normalized names skip the
            // uniqueness check. Starts within TIME_EPSILON of a recorded one count as overlapping
            // and are not recorded.
            if (ActionSectionMarkers.isSection(marker)) {
                val normalizedSectionName = ActionSectionMarkers.normalizeName(marker.name)
                if (normalizedSectionName.isNotBlank() && !sectionNames.add(normalizedSectionName)) {
                    errors += "Section 名称不能重复。"
                }
                if (sectionTimes.any { abs(it - marker.time) <= TIME_EPSILON }) {
                    errors += "Section 起点不能重叠。"
                } else {
                    sectionTimes += marker.time
                }
                if (marker.trackIndex != 0) {
                    errors += "Section 必须位于 Section 轨道。"
                }
                if (marker.notifyGraphRef.isNotBlank()) {
                    errors += "Section 不能绑定通知子图。"
                }
                // The start must be strictly before the end: with a length of 3.0, a section at
                // 2.9999995 fails.
                if (validWindowMarkerLength != null && marker.time >= validWindowMarkerLength - TIME_EPSILON) {
                    errors += "Section 起点必须早于 Action 结束时间。"
                }
                // The segment used is the one with the latest start at or before the marker, with
                // ties broken by ID, and its end is start plus duration. For example, with a
                // marker at 1.5 and a segment starting at 1.0, a duration of 0.4 ends at 1.4 and
                // fails, while 2.0 ends at 3.0 and passes. A missing or non-positive duration also
                // fails.
                if (ActionSectionMarkers.endsAction(marker) && animationDurationOf != null) {
                    // A section that ends the action must start before the end of the segment it falls in.
                    val segmentDuration = asset.segments
                        .filter { segment -> segment.startTime <= marker.time + TIME_EPSILON }
                        .maxWithOrNull(
                            compareBy<ActionAnimationSegment> { segment -> segment.startTime }
                                .thenBy { segment -> segment.id },
                        )
                        ?.let { segment ->
                            animationDurationOf(segment)
                                ?.takeIf { duration -> duration.isFinite() && duration > 0.0 }
                                ?.let { duration -> segment.startTime + duration }
                        }
                    if (segmentDuration == null || marker.time >= segmentDuration - TIME_EPSILON) {
                        errors += "Section ${marker.name} 启用了片段播放完直接结束，但起点不在动画片段范围内。"
                    }
                }
            } else {
                // Every marker that is not a section must carry a valid graph ref that no other
                // window or marker uses.
                validateNotifyGraphRef(marker.notifyGraphRef, graphRefs, "标记", index, errors)
            }
        }
        // This runs as a second pass so that a section can name a section that appears later in
        // the list. Sections that end the action are skipped, and a blank next name means no link.
        asset.markers.filter(ActionSectionMarkers::isSection).forEach { section ->
            if (ActionSectionMarkers.endsAction(section)) {
                return@forEach
            }
            val nextName = ActionSectionMarkers.nextSectionName(section)
            if (nextName.isNotBlank() &&
                ActionSectionMarkers.normalizeName(nextName) !in sectionNames
            ) {
                errors += "Section ${section.name} 指向的下一 Section 不存在。"
            }
        }
        // distinct merges repeats while keeping first-seen order, so several blend keys past the
        // end give one message.
        return ActionValidationResult(errors.distinct())
    }

    /**
     * An unregistered type and a type of the wrong kind get different messages; a matching kind
     * adds nothing.
     */
    private fun validateType(
        typeId: String,
        expectedKind: ActionEntryKind,
        label: String,
        index: Int,
        errors: MutableList<String>,
    ) {
        val definition = registry.find(typeId)
        when {
            definition == null -> errors += "第 ${index + 1} 个${label}类型未注册。"
            definition.kind != expectedKind -> errors += "第 ${index + 1} 个${label}类型不匹配。"
        }
    }

    /**
     * The ref is trimmed before both parsing and storing, so refs that differ only by padding
     * count as shared. Refs that fail to parse, including blank ones, are never stored, so two
     * blank refs give two invalid-ref errors rather than a sharing error.
     */
    private fun validateNotifyGraphRef(
        ref: String,
        refs: MutableSet<String>,
        label: String,
        index: Int,
        errors: MutableList<String>,
    ) {
        if (runCatching { UUID.fromString(ref.trim()) }.isFailure) {
            errors += "第 ${index + 1} 个${label}通知子图引用无效。"
        } else if (!refs.add(ref.trim())) {
            errors += "第 ${index + 1} 个${label}与其他通知共用了子图。"
        }
    }

    private companion object {
        /**
         * Tolerance for time comparisons; the final-weight checks use a literal of the same value.
         */
        const val TIME_EPSILON = 0.000001
    }
}
