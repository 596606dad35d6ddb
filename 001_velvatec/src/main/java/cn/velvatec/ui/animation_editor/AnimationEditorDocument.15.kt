package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionBlendConfig
import cn.velvatec.animation.asset.AnimationClip
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.round

class AnimationEditorDocument {
    var currentAnimation: AnimationClip = AnimationClip()
        private set
    var activeActionId: String? = null
        private set

    var actionBlend = ActionBlendConfig()
        private set
    private var scrubTime = 0f
    private var viewStart = 0f
    private var viewEnd = 4f
    private var workingRangeStart = 0f
    private var workingRangeEnd = 4f
    private var playbackRangeStart = 0f
    private var playbackRangeEnd = 4f
    private var timeDisplayFormat = AnimationEditorTimeDisplayFormat.SECONDS

    private var curveSearchQuery = ""

    fun setPlaybackRange(start: Float, end: Float): Boolean {
        val normalized = normalizedRange(start, end) ?: return false
        playbackRangeStart = normalized.first
        playbackRangeEnd = normalized.second
        // Keeps the scrub head inside the new playback range, e.g. a scrub at 5 with range 1..3
        // moves to 3.
        scrubTime = scrubTime.coerceIn(playbackRangeStart, playbackRangeEnd)
        return true
    }

    fun setWorkingRangeStart(time: Float): Boolean = setWorkingRange(time, workingRangeEnd)
    fun setWorkingRangeEnd(time: Float): Boolean = setWorkingRange(workingRangeStart, time)
    fun setPlaybackRangeStart(time: Float): Boolean = setPlaybackRange(time, playbackRangeEnd)
    fun setPlaybackRangeEnd(time: Float): Boolean = setPlaybackRange(playbackRangeStart, time)

    /**
     * Unlike setPlaybackRange, this leaves scrubTime untouched, even when it lies past the new
     * range end.
     */
    fun resetTimelineRanges() {
        val length = timelineLength
        workingRangeStart = 0f
        workingRangeEnd = length
        playbackRangeStart = 0f
        playbackRangeEnd = length
    }

    fun setTimelineView(start: Float, end: Float): Boolean {
        if (!start.isFinite() || !end.isFinite() || end <= start) return false
        val extent = timelineExtent()
        // Allows spans shorter than 0.1 only when the extent itself is smaller; timelineExtent
        // never goes below 10, so in practice the minimum is 0.1 seconds.
        val minimumSpan = 0.1f.coerceAtMost(extent)
        val span = (end - start).coerceIn(minimumSpan, extent)
        // Clamps the start so the whole span fits inside [0, extent]; a pan past either edge
        // slides the window back instead of shrinking it.
        val nextStart = start.coerceIn(0f, (extent - span).coerceAtLeast(0f))
        val nextEnd = (nextStart + span).coerceAtMost(extent)
        // Returns true only when an edge moves by more than 0.0001, so repeated calls with the
        // same window report no change.
        val changed = abs(viewStart - nextStart) > 0.0001f || abs(viewEnd - nextEnd) > 0.0001f
        viewStart = nextStart
        viewEnd = nextEnd
        return changed
    }

    fun zoomTimelineView(center: Float, scale: Float): Boolean {
        if (!center.isFinite() || !scale.isFinite() || scale <= 0f) return false
        val extent = timelineExtent()
        // A degenerate stored window is treated as 0.1 seconds wide so zooming out from it still
        // grows the span.
        val span = (viewEnd - viewStart).coerceAtLeast(0.1f)
        val nextSpan = (span * scale).coerceIn(0.1f.coerceAtMost(extent), extent)
        val safeCenter = center.coerceIn(0f, extent)
        // The window is centred on the clamped center; setTimelineView then shifts it back inside
        // the extent, so the center is not kept near either edge.
        return setTimelineView(safeCenter - nextSpan / 2f, safeCenter + nextSpan / 2f)
    }

    // The visible timeline always spans at least 10 seconds, even for shorter clips.
    fun timelineExtent(): Float = max(10f, timelineLength)

    fun panTimelineView(deltaSeconds: Float): Boolean {
        if (!deltaSeconds.isFinite() || abs(deltaSeconds) <= 0.0001f) return false
        return setTimelineView(viewStart + deltaSeconds, viewEnd + deltaSeconds)
    }

    /**
     * Truncates toward zero, so 0.999 s at 30 fps is frame 29, and negative times give frame 0.
     */
    fun frameAt(time: Float = scrubTime, fps: Int = 30): Int = (time * fps).toInt().coerceAtLeast(0)

    fun frameLabelAt(time: Float = scrubTime, fps: Int = 30): String {
        val frame = (time * fps).coerceAtLeast(0f)
        val rounded = round(frame)
        // Whole frames print as integers; fractional frames such as 1.5 fall back to decimal
        // formatting.
        return if (abs(frame - rounded) <= 0.0001f) rounded.toInt().toString() else formatSeconds(frame)
    }

    fun timelineTimeLabel(time: Float = scrubTime): String {
        val frame = frameAt(time)
        return when (timeDisplayFormat) {
            AnimationEditorTimeDisplayFormat.FRAMES -> "Frame $frame"
            AnimationEditorTimeDisplayFormat.SECONDS -> "${formatSeconds(time)}s"
            AnimationEditorTimeDisplayFormat.PERCENTAGE -> {
                val duration = timelineLength.coerceAtLeast(0f)
                // A zero-length clip shows 0% rather than dividing by zero; times outside the clip
                // clamp to 0% or 100%.
                val ratio = if (duration <= 0f) 0f else (time / duration).coerceIn(0f, 1f)
                "${formatSeconds(ratio * 100f)}%"
            }

            AnimationEditorTimeDisplayFormat.SECONDS_AND_FRAMES -> "Frame $frame  ${formatSeconds(time)}s"
        }
    }

    fun timelineRulerLabel(time: Float = scrubTime): String {
        return when (timeDisplayFormat) {
            AnimationEditorTimeDisplayFormat.FRAMES -> "F${frameAt(time)}"
            AnimationEditorTimeDisplayFormat.SECONDS -> "${formatSeconds(time)}s"
            AnimationEditorTimeDisplayFormat.PERCENTAGE -> {
                val duration = timelineLength.coerceAtLeast(0f)
                val ratio = if (duration <= 0f) 0f else (time / duration).coerceIn(0f, 1f)
                "${formatSeconds(ratio * 100f)}%"
            }

            // The ruler shows only seconds here, unlike timelineTimeLabel, which also prefixes the
            // frame.
            AnimationEditorTimeDisplayFormat.SECONDS_AND_FRAMES -> "${formatSeconds(time)}s"
        }
    }

    fun curveNames(): List<String> {
        // Only bones that drive particle or material scopes are exposed as curves.
        val boneCurves = currentAnimation.bones.keys
            .asSequence()
            .filter { boneId ->
                (boneId.startsWith(PARTICLE_SYSTEM_BONE_PREFIX) && notifyGuidForParticleScopeBone(boneId) != null) ||
                        (boneId.startsWith(MATERIAL_PARAMETER_BONE_PREFIX) && notifyGuidForMaterialScopeBone(boneId) != null)
            }
            .map { boneId ->
                when {
                    // Safe to assert non-null only if the name lookup succeeds for every bone that
                    // passed the particle filter above.
                    boneId.startsWith(PARTICLE_SYSTEM_BONE_PREFIX) -> cn.velvatec.ui.animation_editor.playback.particleSpeedCurveNameForSystemBone(
                        boneId
                    )!!
                    else -> cn.velvatec.ui.animation_editor.playback.materialParamCurveNameForBone(boneId)
                }
            }
            .sorted()
            .toList()
        // Action curves come first in a fixed order, followed by per-bone blend curves and then
        // the sorted bone curves.
        val actionCurves = if (activeActionId != null) {
            listOf(
                actionBlendCurveName(),
                actionRootMotionCurveName(),
                actionHeadLookCurveName(),
                actionCameraCurveName()
            ) + actionBlend.boneCurves.map { actionBoneBlendCurveName(it.boneName) } + boneCurves
        } else {
            boneCurves
        }
        // Glow curves appear only when exactly one node is selected and it is a particle effect
        // window.
        val selectedNode = selectedNodes().singleOrNull()
        val particleGlowCurves = selectedNode
            ?.takeIf { it.typedNotifyType == "dbe:particle_effect_window" }
            ?.let { node ->
                AnimationEditorParticleGlowCurveChannel.entries.map { channel ->
                    particleGlowCurveName(node.guid, channel)
                }
            }
            ?: emptyList()
        return actionCurves + particleGlowCurves
    }

    /**
     * Names with no matching curve item are dropped, so this list can be shorter than curveNames.
     */
    fun curveItems(): List<AnimationEditorCurveItem> = curveNames().mapNotNull { curveItem(it) }

    fun filteredCurveNames(): List<String> = filteredCurveItems().map { it.name }

    fun filteredCurveItems(): List<AnimationEditorCurveItem> {
        // A blank query matches every curve; otherwise matching is case-insensitive against the
        // display name or the internal name.
        return curveItems().filter { curve ->
            curveSearchQuery.isBlank() ||
                    curve.displayName.contains(curveSearchQuery, ignoreCase = true) ||
                    curve.name.contains(curveSearchQuery, ignoreCase = true)
        }
    }

    fun curveDisplayName(name: String): String = curveItem(name)?.displayName ?: name

}
