package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionBlendConfig
import cn.velvatec.action.asset.ActionCameraConfig
import cn.velvatec.action.asset.ActionHeadLookConfig
import cn.velvatec.action.asset.ActionRootMotionConfig
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.sheet.reaction.CombatReactionTableAsset
import cn.velvatec.tools.storage.sheet.CombatReactionTableStorage
import java.util.UUID
import kotlin.math.abs

class AnimationEditorDocument(
    private val animationSet: AnimationClipSet,
    private val reactionTableStorage: CombatReactionTableStorage,
    private val reactionTableCache: MutableMap<String, CombatReactionTableAsset?>,
    private var actionSegments: List<ActionAnimationSegment>,
    private var actionBlend: ActionBlendConfig,
    private var actionRootMotion: ActionRootMotionConfig,
    private var actionHeadLook: ActionHeadLookConfig,
    private var actionCamera: ActionCameraConfig,
    private var selectedActionSegmentId: UUID?,
    private var scrubTime: Float,
) {
    /**
     * 把选中的动作片段整体平移到 [requestedStart]（秒）。与其他片段重叠时吸附到它们之后，保证片段互不重叠；
     * 平移不改变片段长度。blend、根运动、头部朝向和相机曲线随新的时间轴长度重新定时。
     * 没有选中片段或位置未变时返回 false，成功时返回 true。
     */
    fun moveSelectedActionSegment(requestedStart: Float): Boolean {
        val id = selectedActionSegmentId ?: return false
        val segment = actionSegments.firstOrNull { it.id == id } ?: return false
        val duration = actionSegmentDuration(segment).toDouble()
        if (duration <= 0.0) return false
        val nextStart = alignedActionSegmentStart(requestedStart.toDouble(), duration, excludedId = id)
        // The old length must be read before actionSegments changes, because timelineLength is
        // derived from the segments and the curves are rescaled from old length to new length.
        val previousTimelineLength = timelineLength.toDouble()
        val normalized = normalizeActionSegmentStarts(actionSegments.map { current ->
            if (current.id == id) current.copy(startTime = nextStart) else current
        })
        // Normalization can undo the requested move, so this compares the result with the current
        // list rather than comparing start times.
        if (normalized == actionSegments) return false
        actionSegments = normalized
        actionBlend = actionBlend.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        actionRootMotion = actionRootMotion.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        actionHeadLook = actionHeadLook.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        actionCamera = actionCamera.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        refreshActionTimelineRanges()
        markDirty()
        return true
    }

    /**
     * 按 [requestedSpeed]（裁剪到 0.1–10 倍）设置片段 [id] 的播放倍速。片段起始时间重新归一化，
     * blend、根运动、头部朝向和相机曲线的关键帧按新旧时间轴的映射重新定时。
     * 找不到片段、倍速不是有限值或倍速未变时返回 false，成功时返回 true。
     */
    fun setActionSegmentSpeed(id: UUID, requestedSpeed: Double): Boolean {
        val segment = actionSegments.firstOrNull { it.id == id } ?: return false
        if (!requestedSpeed.isFinite()) return false
        // Out-of-range speeds are clamped rather than rejected; 25.0 becomes 10.0 and 0.01 becomes
        // 0.1.
        val speed = requestedSpeed.coerceIn(0.1, 10.0)
        // Speeds within 0.000001 of the current value count as unchanged, so no edit is recorded
        // and the document is not marked dirty.
        if (abs(segment.speedMultiplier - speed) <= 0.000001) return false
        // The old segment list is kept because mapTime needs both the old and new layouts to map
        // each key time from its old segment position to its new one.
        val previousSegments = actionSegments
        val previousTimelineLength = timelineLength.toDouble()
        val nextSegments =
            normalizeActionSegmentStarts(
                actionSegments.map { current ->
                    if (current.id == id) current.copy(speedMultiplier = speed) else current
                },
            )
        // timelineLength is read again after this assignment, so the new segments must be stored
        // before nextTimelineLength is taken.
        actionSegments = nextSegments
        val nextTimelineLength = timelineLength.toDouble()

        val mapTime = actionSegmentTimeMapper(
            previousSegments = previousSegments,
            nextSegments = nextSegments,
            previousTimelineLength = previousTimelineLength,
            nextTimelineLength = nextTimelineLength,
        )
        // 把 blend、根运动、头部朝向和相机曲线的关键帧都用 mapTime 映射到新的时间轴上；没有关键帧的曲线置为 null。
        actionBlend = actionBlend.withRetimedKeyTimes(previousTimelineLength, nextTimelineLength, mapTime)
        actionRootMotion =
            actionRootMotion.copy(
                weightCurve =
                    actionRootMotion.weightCurve
                        ?.takeIf { it.keys.isNotEmpty() }
                        ?.copy(clearKeys = false)
                        ?.withRetimedKeyTimes(previousTimelineLength, nextTimelineLength, mapTime),
            )
        actionHeadLook =
            actionHeadLook.copy(
                animationWeightCurve =
                    actionHeadLook.animationWeightCurve
                        ?.takeIf { it.keys.isNotEmpty() }
                        ?.copy(clearKeys = false)
                        ?.withRetimedKeyTimes(previousTimelineLength, nextTimelineLength, mapTime),
            )
        actionCamera =
            actionCamera.copy(
                weightCurve =
                    actionCamera.weightCurve
                        ?.takeIf { it.keys.isNotEmpty() }
                        ?.copy(clearKeys = false)
                        ?.withRetimedKeyTimes(previousTimelineLength, nextTimelineLength, mapTime),
            )
        // A speed increase can shorten the timeline, so the scrub position is clamped back into
        // 0..timelineLength.
        scrubTime = scrubTime.coerceIn(0f, timelineLength)
        refreshActionTimelineRanges()
        markDirty()
        return true
    }

    /**
     * 删除选中的动作片段并清除选中状态。剩余片段的起始时间重新归一化，blend、根运动、头部朝向和相机曲线
     * 随新的时间轴长度重新定时。没有选中片段或找不到该片段时返回 false，成功时返回 true。
     */
    fun deleteSelectedActionSegment(): Boolean {
        val id = selectedActionSegmentId ?: return false
        if (actionSegments.none { it.id == id }) return false
        val previousTimelineLength = timelineLength.toDouble()
        actionSegments = normalizeActionSegmentStarts(actionSegments.filterNot { it.id == id })
        actionBlend = actionBlend.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        actionRootMotion = actionRootMotion.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        actionHeadLook = actionHeadLook.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        actionCamera = actionCamera.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        selectedActionSegmentId = null
        refreshActionTimelineRanges()
        markDirty()
        return true
    }

    fun actionPreviewSampleAt(time: Float = scrubTime): ActionAnimationPreviewSample? {
        val safeTime = time.coerceIn(0f, timelineLength).toDouble()
        val active = actionSegments
            .sortedBy { it.startTime }
            .lastOrNull { segment -> segment.startTime <= safeTime + 0.000001 }
            ?: return null
        val animationName = actionSegmentPreviewAnimationName(active) ?: return null
        val animation = animationSet.getAnimation(animationName) ?: return null
        val duration = animation.animationLength.coerceAtLeast(0f)
        if (duration <= 0f) return null
        // Local clip time is elapsed timeline time times the speed multiplier; 0.5 s into a
        // segment at 2x samples the clip at 1.0 s. The result is clamped to the clip length.
        val localTime = ((safeTime - active.startTime) * active.speedMultiplier)
            .toFloat()
            .coerceIn(0f, duration)
        return ActionAnimationPreviewSample(
            animationName = animationName,
            localTimeSeconds = localTime,
            durationSeconds = duration,
        )
    }

    private fun actionSegmentPreviewAnimationName(segment: ActionAnimationSegment): String? {
        if (segment.usesReactionTable) {
            // A null table id becomes empty, and reactionTable returns null for it, so the segment
            // gets no preview name.
            val tableId = segment.reactionTableId.orEmpty()
            return reactionTableAnimationNames(tableId)
                .firstOrNull { name -> animationSet.getAnimation(name) != null }
        }
        val animationName = segment.animationName
        return animationName.takeIf { animationSet.getAnimation(it) != null }
    }

    fun reactionTableDisplayName(tableId: String): String =
        reactionTable(tableId)?.displayName?.trim()?.takeIf { it.isNotEmpty() } ?: tableId

    private fun reactionTableAnimationNames(tableId: String): List<String> {
        val rules = reactionTable(tableId)?.rules.orEmpty()
        val names =
            rules.asSequence()
                .filter { rule -> rule.enabled }
                .map { rule -> rule.animationName.trim() }
                .filter(String::isNotBlank)
                .distinct()
                .toList()
        // 只有全部动画都存在且长度大于 0 时才使用该表的动画名
        val allResolved =
            names.isNotEmpty() &&
                names.all { animationName -> animationSet.getAnimation(animationName)?.animationLength?.let { it > 0f } == true }
        // If any enabled rule names a missing or zero-length animation, the whole table yields no
        // names rather than a partial list.
        return names.takeIf { allResolved }.orEmpty()
    }

    private fun reactionTable(tableId: String): CombatReactionTableAsset? {
        val normalized = tableId.trim()
        if (normalized.isEmpty()) return null
        // 读取失败时同样缓存 null
        return reactionTableCache.getOrPut(normalized) {
            reactionTableStorage.readOfficial(normalized).getOrNull()
        }
    }

    private fun alignedActionSegmentStart(
        requestedStart: Double,
        duration: Double,
        excludedId: UUID,
    ): Double {
        // A NaN or infinite request falls back to 0, and negative starts are clamped to 0.
        var start = requestedStart.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
        val segments = actionSegments
            .filterNot { segment -> segment.id == excludedId }
            .sortedBy { it.startTime }
        // 与已有片段重叠时把开始时间推到该片段结束之后
        for (segment in segments) {
            val segmentEnd = segment.startTime + actionSegmentDuration(segment).toDouble()
            // Overlap test uses a 0.000001 s tolerance so segments that merely touch end-to-start
            // are not treated as overlapping; a segment at 0–2 s and a request at 2.0 s stays at
            // 2.0 s.
            if (start < segmentEnd - 0.000001 && start + duration > segment.startTime + 0.000001) {
                start = segmentEnd
            }
        }
        return start
    }
}
