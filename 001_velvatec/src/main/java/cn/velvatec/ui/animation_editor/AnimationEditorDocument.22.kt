package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionBlendConfig
import cn.velvatec.action.asset.ActionCameraConfig
import cn.velvatec.action.asset.ActionHeadLookConfig
import cn.velvatec.action.asset.ActionRootMotionConfig
import cn.velvatec.action.tag.ActionTagRuleAsset
import cn.velvatec.animation.asset.AnimationBone
import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.animation.asset.AnimationKeyframe
import net.minecraft.world.phys.Vec3
import java.util.UUID

class AnimationEditorDocument(defaultAnimationName: String) {
    var selectedAssetName: String = defaultAnimationName
    var currentAnimationName: String = defaultAnimationName
    var currentAnimation: AnimationClip = AnimationClip(length = 8f)
    var actionSegments: List<ActionAnimationSegment> = emptyList()
    var actionBlend: ActionBlendConfig = ActionBlendConfig()
    var actionRootMotion: ActionRootMotionConfig = ActionRootMotionConfig()
    var actionHeadLook: ActionHeadLookConfig = ActionHeadLookConfig()
    var actionCamera: ActionCameraConfig = ActionCameraConfig()
    var actionTagRules: ActionTagRuleAsset = ActionTagRuleAsset()
    var selectedActionSegmentId: UUID? = null
    var loop: Boolean = false

    var nodes: MutableList<AnimationEditorNotifyNode> = mutableListOf()
    var trackNames: MutableList<String> = mutableListOf("Track 0")
    var selectedNodeGuids: MutableSet<UUID> = mutableSetOf()
    val declaredNotifyNames = LinkedHashSet<ManagedNotifyName>()
    val preservedTimelineScripts = LinkedHashMap<Float, MutableList<String>>()

    var selectedTrackIndex: Int? = null
    var selectedNotifyNameType: AnimationEditorNodeType? = null
    var selectedNotifyName: String? = null
    var selectedCurveName: String? = null

    var scrubTime: Float = 0f
    var viewStart: Float = 0f
    var viewEnd: Float = 8f
    var workingRangeStart: Float = 0f
    var workingRangeEnd: Float = 8f
    var playbackRangeStart: Float = 0f
    var playbackRangeEnd: Float = 8f

    private var restoringSnapshot = false

    private fun captureSnapshot(): EditorSnapshot = EditorSnapshot(
        currentAnimation = snapshotCopy(currentAnimation),
        currentAnimationName = currentAnimationName,
        selectedAssetName = selectedAssetName,
        actionSegments = actionSegments.toList(),
        actionBlend = actionBlend,
        actionRootMotion = actionRootMotion,
        actionHeadLook = actionHeadLook,
        actionCamera = actionCamera,
        actionTagRules = actionTagRules,
        selectedActionSegmentId = selectedActionSegmentId,
        loop = loop,
        nodes = nodes.map { it.copy(typedFields = LinkedHashMap(it.typedFields), validationError = "") },
        declaredNotifyNames = declaredNotifyNames.toList(),
        preservedTimelineScripts = preservedTimelineSnapshot(),
        trackNames = trackNames.toList(),
        selectedNodeGuids = selectedNodeGuids.toSet(),
        selectedTrackIndex = selectedTrackIndex,
        selectedNotifyNameType = selectedNotifyNameType,
        selectedNotifyName = selectedNotifyName,
        selectedCurveName = selectedCurveName,
        scrubTime = scrubTime,
        viewStart = viewStart,
        viewEnd = viewEnd,
        workingRangeStart = workingRangeStart,
        workingRangeEnd = workingRangeEnd,
        playbackRangeStart = playbackRangeStart,
        playbackRangeEnd = playbackRangeEnd
    )

    private fun restoreSnapshot(snapshot: EditorSnapshot) {
        restoringSnapshot = true
        try {
            // Restores go through snapshotCopy again, so later edits to the live clip cannot
            // change the stored snapshot and a snapshot can be restored more than once.
            currentAnimation = snapshotCopy(snapshot.currentAnimation)
            currentAnimationName = snapshot.currentAnimationName
            selectedAssetName = snapshot.selectedAssetName
            actionSegments = snapshot.actionSegments.toList()
            actionBlend = snapshot.actionBlend
            actionRootMotion = snapshot.actionRootMotion
            actionHeadLook = snapshot.actionHeadLook
            actionCamera = snapshot.actionCamera
            actionTagRules = snapshot.actionTagRules
            selectedActionSegmentId = snapshot.selectedActionSegmentId
                ?.takeIf { segmentId -> actionSegments.any { it.id == segmentId } }
            loop = snapshot.loop
            nodes = snapshot.nodes
                .map { it.copy(typedFields = LinkedHashMap(it.typedFields), validationError = "") }
                .toMutableList()
            declaredNotifyNames.clear()
            declaredNotifyNames.addAll(snapshot.declaredNotifyNames)
            preservedTimelineScripts.clear()
            // Entries are reinserted in ascending time order, so iteration over
            // preservedTimelineScripts follows the timeline.
            snapshot.preservedTimelineScripts.entries.sortedBy { it.key }.forEach { (time, scripts) ->
                preservedTimelineScripts[time] = scripts.toMutableList()
            }
            // The document always keeps at least one track, so an empty snapshot list falls back
            // to a single "Track 0".
            trackNames = snapshot.trackNames.toMutableList().ifEmpty { mutableListOf("Track 0") }
            selectedNodeGuids.clear()
            val validNodeGuids = nodes.mapTo(mutableSetOf()) { it.guid }
            // Selection is cut down to guids of restored nodes, so no stale guid stays selected.
            selectedNodeGuids.addAll(snapshot.selectedNodeGuids.filter { it in validNodeGuids })
            // The track index is dropped when it falls outside the restored track list.
            selectedTrackIndex = snapshot.selectedTrackIndex?.takeIf { it in trackNames.indices }
            selectedNotifyNameType = snapshot.selectedNotifyNameType
            selectedNotifyName = snapshot.selectedNotifyName
            selectedCurveName = snapshot.selectedCurveName?.takeIf { curveItem(it) != null }
            scrubTime = snapshot.scrubTime
            viewStart = snapshot.viewStart
            viewEnd = snapshot.viewEnd
            workingRangeStart = snapshot.workingRangeStart
            workingRangeEnd = snapshot.workingRangeEnd
            playbackRangeStart = snapshot.playbackRangeStart
            playbackRangeEnd = snapshot.playbackRangeEnd
            // Runs last, after every range field is set, so the window is normalized against the
            // restored clip and scrub time.
            normalizeTimelineWindow(scrubTime)
        } finally {
            // Cleared in finally so an exception mid-restore does not leave the document stuck in
            // restore mode.
            restoringSnapshot = false
        }
    }

    private fun snapshotCopy(clip: AnimationClip): AnimationClip = clip.copy(
        bones = LinkedHashMap(clip.bones.mapValues { snapshotCopy(it.value) }),
        timeline = LinkedHashMap(clip.timeline.mapValues { it.value.toList() }),
        syncMarkers = clip.syncMarkers.map { it.copy() },
    )

    private fun snapshotCopy(bone: AnimationBone): AnimationBone = AnimationBone(
        rotation = snapshotKeyFrames(bone.rotation),
        position = snapshotKeyFrames(bone.position),
        scale = snapshotKeyFrames(bone.scale),
    )

    private fun snapshotKeyFrames(keyFrames: LinkedHashMap<Float, AnimationKeyframe>): LinkedHashMap<Float, AnimationKeyframe> =
        LinkedHashMap(keyFrames.mapValues {
            val keyframe = it.value
            keyframe.copy(
                pre = Vec3(keyframe.pre.x, keyframe.pre.y, keyframe.pre.z),
                post = Vec3(keyframe.post.x, keyframe.post.y, keyframe.post.z),
            )
        })

    private fun clampTime(value: Float): Float = value.coerceIn(0f, getTimelineLength())

    private fun clampNotifyStateDuration(startSec: Float, durationSec: Float): Float =
        clampNotifyStateDuration(startSec, durationSec, getTimelineLength().coerceAtLeast(0f))

    private fun clampNotifyStateDuration(startSec: Float, durationSec: Float, totalLen: Float): Float {
        // Durations have a floor of one frame at 30 fps; zero or negative input becomes 1/30 s.
        val safe = durationSec.coerceAtLeast(1f / 30f)
        // The end is capped at the clip length, yet never below one frame, so a state starting at
        // or past the end still lasts 1/30 s. With length 8, start 7.5 and duration 2, the result
        // is 0.5.
        return safe.coerceAtMost((totalLen - startSec).coerceAtLeast(1f / 30f))
    }

    private fun renameNotifyNode(node: AnimationEditorNotifyNode, newName: String) {
        val previousName = node.name
        // The payload follows the new name only while it is blank or still the generated "//
        // notify:<old name>" text; a custom payload is left as it is.
        val shouldSyncDefaultPayload = node.nodeType == AnimationEditorNodeType.NOTIFY &&
            isDefaultNotifyPayload(node.payloadClass, previousName)

        node.name = newName
        if (shouldSyncDefaultPayload) {
            node.payloadClass = "// notify:$newName"
        }
    }

    private fun isDefaultNotifyPayload(payloadClass: String, name: String): Boolean {
        val normalized = payloadClass.trim()
        return normalized.isBlank() || normalized == "// notify:$name"
    }

    private fun parseSecondsOrFrames(raw: String): Float? {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) {
            return null
        }

        // Frame input is converted to seconds at 30 frames per second.
        val frames = parseFrameInput(trimmed)
        if (frames != null) {
            // For example, 45 frames gives 1.5 seconds.
            return frames / 30f
        }

        // Longest suffix is stripped first, then shorter ones, so "2seconds", "2second", "2sec"
        // and "2s" all give 2. Each strip runs once in sequence, so "1.5 sec" works after the
        // final trim.
        val normalized = removeSuffixIgnoreCase(
            removeSuffixIgnoreCase(
                removeSuffixIgnoreCase(
                    removeSuffixIgnoreCase(trimmed, "seconds"),
                    "second"
                ),
                "sec"
            ),
            "s"
        ).trim()
        // Returns null when the remainder is not a number.
        return normalized.toFloatOrNull()
    }

}
