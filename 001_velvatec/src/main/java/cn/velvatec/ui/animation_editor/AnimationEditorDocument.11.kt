package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionBlendConfig
import cn.velvatec.action.asset.ActionBoneBlendCurve
import cn.velvatec.action.asset.ActionCameraConfig
import cn.velvatec.action.asset.ActionHeadLookConfig
import cn.velvatec.action.asset.ActionRootMotionConfig
import cn.velvatec.animation.asset.AnimationBone
import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.animation.playback.notify.AnimationNotifyCatalog
import cn.velvatec.animation.playback.notify.AnimationNotifyKind
import cn.velvatec.animation.playback.notify.TypedAnimationNotifyScriptCodec
import cn.velvatec.effect.particle.api.NormalizedScalarCurve
import java.util.UUID

class AnimationEditorDocument(
) {
    // ==========================================
    // 核心状态存储 (数据源)
    // ==========================================
    private var currentAnimation = AnimationClip()
    private val nodes = mutableListOf<AnimationEditorNotifyNode>()
    private val selectedNodeGuids = linkedSetOf<UUID>()
    private var selectedTrackIndex: Int? = null
    private var selectedCurveName: String? = null
    private var selectedBone: String? = null

    private var activeActionId: String? = null
    private var actionBlend = ActionBlendConfig()
    private var actionRootMotion = ActionRootMotionConfig()
    private var actionHeadLook = ActionHeadLookConfig()
    private var actionCamera = ActionCameraConfig()

    fun addCurve(baseName: String = "Curve"): AnimationEditorCurveItem {
        val normalized = normalizeCurveName(baseName) ?: "Curve"
        // uniqueCurveName keeps the new key from overwriting an existing curve entry in the bone
        // map.
        val name = uniqueCurveName(normalized)
        val bones = LinkedHashMap(currentAnimation.bones)
        // Editor curves live in the clip's bone map under curveKey(name) as bones with empty
        // translation, rotation and scale channels.
        bones[curveKey(name)] = AnimationBone(translation = LinkedHashMap(), rotation = LinkedHashMap(), scale = LinkedHashMap())
        currentAnimation = currentAnimation.copy(bones = bones)
        selectedCurveName = name
        selectedBone = null
        selectedNodeGuids.clear()
        selectedTrackIndex = null
        clearNotifyNameSelection()
        markDirty()
        // The fallback item, with a count of 0 and no extra data, is returned if selectedCurveItem
        // cannot resolve the curve just added.
        return selectedCurveItem() ?: AnimationEditorCurveItem(name, 0, null, null)
    }

    fun hasActionBoneCurve(boneName: String): Boolean {
        val bone = boneName.trim()
        // Bone curves count only while an action is open, even though actionBlend keeps its list.
        return activeActionId != null && actionBlend.boneCurves.any { it.boneName == bone }
    }

    fun actionBoneCurveIncludesDescendants(curveName: String?): Boolean? {
        val bone = actionBoneNameFromCurveName(curveName ?: return null) ?: return null
        return actionBlend.boneCurves.firstOrNull { it.boneName == bone }?.includeDescendants
    }

    internal fun setActionBoneCurveIncludesDescendants(curveName: String, enabled: Boolean): Boolean {
        val bone = actionBoneNameFromCurveName(curveName) ?: return false
        val index = actionBlend.boneCurves.indexOfFirst { it.boneName == bone }
        if (index < 0 || actionBlend.boneCurves[index].includeDescendants == enabled) return false
        val targets = actionBlend.boneCurves.toMutableList()
        targets[index] = targets[index].copy(includeDescendants = enabled)
        actionBlend = actionBlend.copy(boneCurves = targets)
        markDirty()
        return true
    }

    internal fun canCopyActionCurveToBone(curveName: String): Boolean {
        return activeActionId != null && actionWeightCurveByName(curveName) != null
    }

    internal fun actionCurveCopyTargetResult(
        curveName: String,
        targetBoneName: String
    ): AnimationEditorCurveCopyResult {
        val target = targetBoneName.trim()
        if (activeActionId == null || actionWeightCurveByName(curveName) == null) {
            return AnimationEditorCurveCopyResult.SOURCE_UNSUPPORTED
        }
        if (target.isEmpty() || target !in getBones()) return AnimationEditorCurveCopyResult.TARGET_MISSING
        // Copying a bone curve onto its own bone is reported separately from copying onto a bone
        // that already has a curve.
        if (actionBoneNameFromCurveName(curveName) == target) {
            return AnimationEditorCurveCopyResult.TARGET_UNCHANGED
        }
        return if (hasActionBoneCurve(target)) {
            AnimationEditorCurveCopyResult.TARGET_ALREADY_HAS_CURVE
        } else {
            AnimationEditorCurveCopyResult.COPIED
        }
    }

    internal fun copyActionCurveToBone(
        curveName: String,
        targetBoneName: String
    ): AnimationEditorCurveCopyResult {
        // All preconditions live in actionCurveCopyTargetResult, so the copy can only go ahead
        // when it would report COPIED; any other result is passed back unchanged.
        val validation = actionCurveCopyTargetResult(curveName, targetBoneName)
        if (validation != AnimationEditorCurveCopyResult.COPIED) return validation
        val target = targetBoneName.trim()
        val sourceBone = actionBoneNameFromCurveName(curveName)
        val source = actionWeightCurveByName(curveName)
            ?: return AnimationEditorCurveCopyResult.SOURCE_UNSUPPORTED
        // The copy inherits the source's includeDescendants flag; when the source is not a
        // per-bone curve, or no entry matches, it defaults to true.
        val includeDescendants = sourceBone?.let { name ->
            actionBlend.boneCurves.firstOrNull { it.boneName == name }?.includeDescendants
        } ?: true
        val copied = ActionBoneBlendCurve.fromBlendConfig(target, source, includeDescendants)
        actionBlend = actionBlend.copy(boneCurves = actionBlend.boneCurves + copied)
        selectCurve(actionBoneBlendCurveName(target))
        markDirty()
        return AnimationEditorCurveCopyResult.COPIED
    }

    fun addActionBoneCurve(boneName: String): AnimationEditorCurveItem? {
        val bone = boneName.trim()
        if (activeActionId == null || bone.isEmpty() || bone !in getBones()) return null
        val existing = actionBoneBlendCurveName(bone)
        // Each bone has at most one action blend curve; asking again for the same bone selects the
        // existing curve instead of adding a duplicate.
        if (actionWeightCurveByName(existing) != null) {
            selectCurve(existing)
            return curveItem(existing)
        }
        val curve = ActionBoneBlendCurve(
            boneName = bone,
            enterTime = actionBlend.enterTime,
            exitTime = actionBlend.exitTime,
            interpolation = actionBlend.interpolation,
            keys = actionBlend.resolvedKeys(getTimelineLength())
        )
        actionBlend = actionBlend.copy(boneCurves = actionBlend.boneCurves + curve)
        val name = actionBoneBlendCurveName(bone)
        selectCurve(name)
        markDirty()
        return curveItem(name)
    }

    fun resetSelectedCurve(): Boolean {
        val name = selectedCurveName ?: return false
        // Particle glow curves are reset to the constant-one curve rather than cleared; this check
        // runs first, so a name that resolves as a glow curve never reaches the action or bone
        // branches below.
        particleGlowCurveByName(name)?.let { return updateParticleGlowCurve(it, NormalizedScalarCurve.CONSTANT_ONE) }
        if (name == actionRootMotionCurveName()) {
            if (actionRootMotion.weightCurve == null) return false
            actionRootMotion = actionRootMotion.copy(weightCurve = null)
            markDirty()
            return true
        }
        if (name == actionHeadLookCurveName()) {
            if (actionHeadLook.animationWeightCurve == null) return false
            // Unlike root motion and camera, which reset to null, the head-look weight curve is
            // reset to a value derived from the overall action curve.
            actionHeadLook = actionHeadLook.copy(animationWeightCurve = defaultOptionalActionCurveFromOverall())
            markDirty()
            return true
        }
        if (name == actionCameraCurveName()) {
            if (actionCamera.weightCurve == null) return false
            actionCamera = actionCamera.copy(weightCurve = null)
            markDirty()
            return true
        }
        actionWeightCurveByName(name)?.let { curve ->
            updateSelectedActionWeightCurve(curve.copy(keys = emptyList()))
            markDirty()
            return true
        }
        val key = curveKey(name)
        if (key !in currentAnimation.bones) return false
        val bones = LinkedHashMap(currentAnimation.bones)
        bones[key] = AnimationBone(translation = LinkedHashMap(), rotation = LinkedHashMap(), scale = LinkedHashMap())
        currentAnimation = currentAnimation.copy(bones = bones)
        markDirty()
        return true
    }

    fun removeSelectedCurve(): Boolean {
        val name = selectedCurveName ?: return false
        // Particle glow curves can be reset but never removed; removal reports false for them.
        if (particleGlowCurveByName(name) != null) return false
        // A name that resolves to an action bone curve is handled only here: if no bone curve
        // matches, this returns false instead of falling through to the clip's bone map.
        actionBoneNameFromCurveName(name)?.let { bone ->
            val filtered = actionBlend.boneCurves.filterNot { it.boneName == bone }
            // An unchanged size means no bone curve carried this bone name, so nothing was removed
            // and the document stays clean.
            if (filtered.size == actionBlend.boneCurves.size) return false
            actionBlend = actionBlend.copy(boneCurves = filtered)
            clearCurveSelection()
            markDirty()
            return true
        }
        val key = curveKey(name)
        if (key !in currentAnimation.bones) return false
        val bones = LinkedHashMap(currentAnimation.bones)
        bones.remove(key)
        currentAnimation = currentAnimation.copy(bones = bones)
        clearCurveSelection()
        markDirty()
        return true
    }

    // ==========================================
    // 基础数据 CRUD 操作
    // ==========================================

    fun addNode(
        type: AnimationEditorNodeType,
        time: Float,
        trackIndex: Int,
        syncMarkerName: String? = null
    ): AnimationEditorNotifyNode {
        val baseName = when (type) {
            AnimationEditorNodeType.NOTIFY_STATE -> "NewNotifyState"
            AnimationEditorNodeType.NOTIFY -> selectedManagedNameFor(type) ?: uniqueNotifyName(type, "NewNotify")
            AnimationEditorNodeType.SYNC_MARKER -> syncMarkerName ?: selectedManagedNameFor(type) ?: uniqueNotifyName(type, "NewSyncMarker")
        }
        return addNodeInternal(type, baseName, time, trackIndex)
    }

    fun addTypedNotify(
        type: String,
        time: Float,
        trackIndex: Int
    ): AnimationEditorNotifyNode {
        // Unknown notify types fall back to the LegacyScript descriptor, which this code expects
        // the catalog to always provide.
        val descriptor = AnimationEditorNotifyCatalog.descriptor(type) ?: AnimationNotifyCatalog.descriptor("LegacyScript")!!
        val nodeType = when (descriptor.kind) {
            AnimationNotifyKind.POINT -> AnimationEditorNodeType.NOTIFY
            AnimationNotifyKind.STATE -> AnimationEditorNodeType.NOTIFY_STATE
        }
        val start = clampTime(time)
        val duration = when (descriptor.kind) {
            // Point notifies get a fixed duration of one 30 fps frame.
            AnimationNotifyKind.POINT -> 0.033333335f
            AnimationNotifyKind.STATE -> clampNotifyStateDuration(
                start,
                0.33333334f
                    .coerceAtMost((getTimelineLength() - start).coerceAtLeast(0.033333335f))
            )
        }
        val fields = descriptor.defaultFields()
        val customPayload = LinkedHashMap<String, Any?>()
        // The track is created before the node refers to it; the node stores the index clamped to
        // at least 0.
        ensureTrack(trackIndex)
        val node = AnimationEditorNotifyNode(
            guid = UUID.randomUUID(),
            name = typedNotifyNodeName(descriptor.type, fields),
            type = nodeType,
            trackIndex = trackIndex.coerceAtLeast(0),
            startTime = start,
            duration = duration,
            scriptText = TypedAnimationNotifyScriptCodec.fieldsToEditorText(descriptor.type, fields),
            editorType = descriptor.type,
            editorFields = fields,
            customPayload = customPayload
        )
        nodes += node
        // A new node becomes the only selection, and curve, bone, track and notify-name selections
        // are cleared.
        selectedNodeGuids.clear()
        selectedNodeGuids += node.guid
        selectedTrackIndex = null
        selectedBone = null
        clearCurveSelection()
        clearNotifyNameSelection()
        markDirty()
        return node
    }

    fun addActionSection(time: Float): AnimationEditorNotifyNode {
        // Sections belong to actions, so this throws instead of adding a node when no action is
        // open.
        if (activeActionId == null) throw IllegalArgumentException("必须先打开 Action。")
        // Section times are snapped to the timeline grid, and sections always sit on track 0.
        val node = addTypedNotify("dbe:section", snapTimelineTime(time), 0)
        node.name = uniqueSectionName()
        node.trackIndex = 0
        // A section is given an empty graph reference.
        node.notifyGraphRef = ""
        markDirty()
        return node
    }

}
