package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionBlendInterpolation
import cn.velvatec.animation.asset.AnimationBone
import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.effect.particle.api.NormalizedScalarCurve
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.origin.ModelOriginBone
import kotlin.math.abs
import kotlin.math.roundToInt

class AnimationEditorDocument {
    private val modelIndex: ModelIndex
    private var currentAnimation: AnimationClip
    private var nodes: List<AnimationEditorNotifyNode> = emptyList()
    var scrubTime: Float = 0f
        private set
    var timelineSearchQuery: String = ""
        private set
    var previewCameraMode: AnimationEditorPreviewCameraMode = AnimationEditorPreviewCameraMode.AUTO
        private set
    var previewProjection: AnimationEditorPreviewProjection = AnimationEditorPreviewProjection.ORTHOGRAPHIC
        private set
    var previewOrbitBone: String? = null
        private set
    var previewFloorOffset: Float = 0f
        private set
    var previewCameraSpeed: Float = 0f
        private set
    fun curvePlotSamples(name: String): List<AnimationEditorCurveSample> {
        val particleGlowCurve = particleGlowCurveByName(name)
        if (particleGlowCurve != null) {
            val durationSeconds = particleGlowCurve.node.duration.coerceAtLeast(0f)
            // A node with no length is plotted as one point at its start time, sampled at
            // normalized time 0.
            if (durationSeconds <= 0.0001f) {
                return listOf(
                    AnimationEditorCurveSample(
                        particleGlowCurve.node.startTime,
                        particleGlowDisplayValue(particleGlowCurve, particleGlowCurve.curve.sample(0f))
                    )
                )
            }
            // Sixty samples per second of the node's duration, kept between 32 and 256. A 2 s node
            // gives 120 samples, and a 0.2 s node rounds to 12 and is raised to 32.
            val sampleCount = (durationSeconds * 60f).roundToInt().coerceIn(32, 256)
            // Grid points and key times can coincide, and the set drops the duplicates. Sorting
            // afterwards puts the merged times in order.
            val normalizedTimes = LinkedHashSet<Float>()
            for (index in 0..sampleCount) {
                normalizedTimes += index.toFloat() / sampleCount.toFloat()
            }
            val keyTimes = particleGlowCurve.curve.keys().map { it.time() }
            // Key times are added so every key lands exactly on a plotted point, even between grid
            // steps.
            normalizedTimes += keyTimes
            if (particleGlowCurve.curve.interpolation() == NormalizedScalarCurve.Interpolation.STEP) {
                // Sample just before each key so step edges plot as vertical jumps.
                val epsilon = (1f / sampleCount.toFloat() / 100f).coerceAtLeast(0.00001f)
                keyTimes.forEach { keyTime ->
                    if (keyTime > 0f) {
                        normalizedTimes += (keyTime - epsilon).coerceAtLeast(0f)
                    }
                }
            }
            return normalizedTimes.sorted().map { normalizedTime ->
                AnimationEditorCurveSample(
                    particleGlowTime(particleGlowCurve.node, normalizedTime),
                    particleGlowDisplayValue(particleGlowCurve, particleGlowCurve.curve.sample(normalizedTime))
                )
            }
        }

        // A name that is neither a particle glow curve nor an action weight curve falls back to
        // plain key samples. A timeline with no length does too.
        val actionWeight = actionWeightCurveByName(name) ?: return curveKeySamples(name)
        val durationSeconds = timelineLength.coerceAtLeast(0f)
        if (durationSeconds <= 0f) {
            return curveKeySamples(name)
        }
        // For action weights the density is the same, but the clamp is 64 to 512 over the whole
        // timeline length.
        val sampleCount = (durationSeconds * 60f).roundToInt().coerceIn(64, 512)
        val times = LinkedHashSet<Float>()
        for (index in 0..sampleCount) {
            times += durationSeconds * index.toFloat() / sampleCount.toFloat()
        }
        val keyTimes = actionWeight.resolvedKeys(durationSeconds).map { it.time.toFloat() }
        times += keyTimes
        if (actionWeight.interpolation == ActionBlendInterpolation.STEP) {
            // Sample just before each key so step edges plot as vertical jumps.
            val epsilon = (durationSeconds / sampleCount.toFloat() / 100f).coerceAtLeast(0.00001f)
            keyTimes.forEach { keyTime ->
                if (keyTime > 0f) {
                    times += (keyTime - epsilon).coerceAtLeast(0f)
                }
            }
        }
        return times.sorted().map { time ->
            AnimationEditorCurveSample(time, actionWeight.sample(time.toDouble(), durationSeconds).toFloat())
        }
    }

    private fun notifyTrackMatchesTimelineSearch(trackIndex: Int): Boolean {
        return nodes.any { node ->
            !node.isActionSection &&
            node.trackIndex == trackIndex &&
            (
                timelineQueryMatches(node.name) ||
                    timelineQueryMatches(node.nodeType.label) ||
                    timelineQueryMatches(node.payloadClass)
                )
        }
    }

    private fun timelineQueryMatches(value: String): Boolean {
        return timelineSearchQuery.isBlank() ||
            value.contains(timelineSearchQuery, ignoreCase = true)
    }

    private fun modelBoneMap(): Map<String, ModelOriginBone> =
        ModelOrigin.getOrEmpty(modelIndex).bones.filterKeys { !it.startsWith("_curve.") }

    private fun orderedModelBones(): List<String> {
        val modelBones = modelBoneMap()
        if (modelBones.isEmpty()) {
            return emptyList()
        }
        val childrenByParent = LinkedHashMap<String, MutableList<String>>()
        val roots = mutableListOf<String>()
        modelBones.forEach { (name, bone) ->
            val parentName = bone.parentName?.takeIf { it in modelBones && !it.startsWith("_curve.") }
            if (parentName == null) {
                roots += name
            } else {
                childrenByParent.getOrPut(parentName) { mutableListOf() }.add(name)
            }
        }
        val ordered = mutableListOf<String>()
        val visited = mutableSetOf<String>()
        // Depth-first walk: each bone is listed before its children.
        fun visit(name: String) {
            if (!visited.add(name)) {
                return
            }
            ordered += name
            childrenByParent[name].orEmpty().forEach(::visit)
        }
        roots.forEach(::visit)
        // Bones that cannot be reached from any root, such as those in a parent cycle, are still
        // listed once each. The visited set stops the walk from looping.
        modelBones.keys.filterNot(visited::contains).forEach(::visit)
        return ordered
    }

    private fun insertTime(rawTime: Float, delta: Float): Boolean {
        // A zero or negative delta changes nothing and returns false, so the document is not
        // marked dirty.
        if (delta <= 0f) {
            return false
        }
        val insertAt = clampTime(rawTime)
        val oldAnimationLength = currentAnimation.animationLength.coerceAtLeast(0f)
        nodes.forEach { node ->
            when {
                // A node starting at or after the insert point moves right as a whole. A notify
                // state that starts before the insert point but ends at or after it is stretched
                // instead.
                node.startTime >= insertAt -> node.startTime += delta
                node.nodeType == AnimationEditorNodeType.NOTIFY_STATE && node.endTime >= insertAt -> node.duration += delta
            }
        }
        // The clip length, the bone keys, the preserved scripts and the scrub time all use the
        // same rule, time >= insertAt gets +delta. This keeps them aligned with the nodes.
        currentAnimation = currentAnimation.copy(
            animationLength = oldAnimationLength + delta,
            bones = transformBoneKeys { time -> if (time >= insertAt) time + delta else time }
        )
        transformPreservedTimelineScripts { time -> if (time >= insertAt) time + delta else time }
        normalizeTimelineWindow(if (scrubTime >= insertAt) scrubTime + delta else scrubTime)
        markDirty()
        return true
    }

    /**
     * Rounds to the nearest 1/30 s frame. For example, 0.51 becomes 15/30 = 0.5.
     */
    private fun snapToFrame(time: Float): Float =
        (time * 30).roundToInt() / 30f

    /**
     * Changes under 0.0001 s are treated as float noise, not as an edit.
     */
    private fun nodeTimingChanged(node: AnimationEditorNotifyNode, oldStart: Float, oldDuration: Float): Boolean =
        abs(node.startTime - oldStart) > 0.0001f || abs(node.duration - oldDuration) > 0.0001f

    private fun currentPreviewCameraSnapshot(): PreviewCameraSnapshot? {
        val orbit = if (previewCameraMode == AnimationEditorPreviewCameraMode.ORBIT_BONE) {
            // In orbit-bone mode the snapshot needs an orbit bone that still exists, otherwise
            // there is no snapshot. In other modes a stale bone is just dropped.
            previewOrbitBone?.takeIf(bones::contains) ?: return null
        } else {
            previewOrbitBone?.takeIf(bones::contains)
        }
        return PreviewCameraSnapshot(
            mode = previewCameraMode,
            projection = previewProjection,
            orbitBone = orbit,
            floorOffset = previewFloorOffset,
            launchSpeed = previewCameraSpeed
        )
    }

    private fun snapToNearestEventBoundary(time: Float): Float {
        // A notify state can snap to its start or its end, while any other node offers only its
        // start.
        val candidates = nodes.flatMap { node ->
            if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
                listOf(node.startTime, node.endTime)
            } else {
                listOf(node.startTime)
            }
        }
        // With no nodes there are no candidates, so the time comes back unchanged.
        val nearest = candidates.minByOrNull { boundary -> abs(boundary - time) } ?: return time
        // Snap only within two frames at 30 fps.
        return if (abs(nearest - time) <= 0.06666667f) nearest else time
    }

    /**
     * Each key map is rebuilt through the time transform. LinkedHashMap keeps the bones in their
     * original order.
     */
    private fun transformBoneKeys(transform: (Float) -> Float): LinkedHashMap<String, AnimationBone> =
        currentAnimation.bones.mapValuesTo(LinkedHashMap()) { (_, bone) ->
            AnimationBone(
                rotation = transformKeyMap(bone.rotation, transform),
                position = transformKeyMap(bone.position, transform),
                scale = transformKeyMap(bone.scale, transform)
            )
        }

}
