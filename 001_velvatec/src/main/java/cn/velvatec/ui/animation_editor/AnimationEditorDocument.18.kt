package cn.velvatec.ui.animation_editor

import cn.velvatec.animation.asset.AnimationBone
import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.animation.asset.AnimationInterpolationType
import cn.velvatec.animation.asset.AnimationKeyframe
import cn.velvatec.animation.playback.notify.TypedAnimationNotifyScriptCodec
import cn.velvatec.effect.particle.api.NormalizedScalarCurve
import cn.velvatec.effect.particle.api.ParticleGlowOverride

import com.google.gson.Gson
import java.util.LinkedHashMap
import java.util.UUID

import net.minecraft.world.phys.Vec3

import kotlin.math.abs

internal class AnimationEditorDocument(
    private val guiId: String,
    private val session: AnimationEditorServerSession,
    onChanged: () -> Unit
) {
    private val onChanged = onChanged

    var currentAnimation: AnimationClip = session.animation
        private set
    private var nodes: MutableList<AnimationEditorNotifyNode> = session.nodes.toMutableList()
    private var trackNames: MutableList<String> = mutableListOf()
    private var selectedNodeGuids: MutableSet<UUID> = mutableSetOf()
    private var selectedTrackIndex: Int? = session.selectedTrackIndex
    private var selectedCurveName: String? = null
    private var selectedNotifyNameType: AnimationEditorNodeType? = null
    private var selectedNotifyName: String? = null

    private fun insertNotifyTrack(index: Int): Int {
        // Index equal to size appends. Out-of-range requests are clamped instead of throwing.
        val safeIndex = index.coerceIn(0, trackNames.size)
        trackNames.add(safeIndex, defaultTrackName())
        // Nodes on or after the inserted slot shift down one track, so they keep their track
        // contents.
        nodes.forEach { node ->
            if (node.trackIndex >= safeIndex) {
                node.trackIndex = node.trackIndex + 1
            }
        }
        selectedTrackIndex = safeIndex
        selectedNodeGuids.clear()
        clearNotifyNameSelection()
        markDirty()
        return safeIndex
    }

    private fun defaultTrackName(): String {
        // Starts from the current count and skips any name already taken. For example, with "Track
        // 2" present in two tracks, the next name is "Track 3".
        var index = trackNames.size
        while (trackNames.contains("Track $index")) {
            index++
        }
        return "Track $index"
    }

    private fun clearNotifyNameSelection() {
        selectedNotifyNameType = null
        selectedNotifyName = null
    }

    private fun clearCurveSelection() {
        selectedCurveName = null
    }

    /**
     * Lookup order matters: particle glow names, then action weight curves, then bone curves
     * stored under the "_curve." prefix.
     */
    private fun curveItem(name: String): AnimationEditorCurveItem? {
        particleGlowCurveByName(name)?.let { ref ->
            val times = particleGlowCurveKeyTimes(ref)
            return AnimationEditorCurveItem(name, times.size, times.firstOrNull(), times.lastOrNull(), ref.channel.displayName)
        }
        actionWeightCurveByName(name)?.let { curve ->
            val times = curve.resolvedKeys(timelineLength).map { it.time.toFloat() }
            return AnimationEditorCurveItem(name, times.size, times.firstOrNull(), times.lastOrNull(), actionWeightCurveDisplayName(name))
        }
        val bone = currentAnimation.bones[curveKey(name)] ?: return null
        val times = curveKeyTimes(bone)
        return AnimationEditorCurveItem(name, times.size, times.firstOrNull(), times.lastOrNull())
    }

    /**
     * Merges key times from all three channels. distinct() collapses only exactly equal floats.
     */
    private fun curveKeyTimes(curve: AnimationBone): List<Float> =
        (curve.rotation.keys + curve.position.keys + curve.scale.keys).distinct().sorted()

    private fun selectedCurveBone(): AnimationBone? =
        selectedCurveName?.let { currentAnimation.bones[curveKey(it)] }

    /**
     * Copies the bone map instead of mutating it, so the previous clip value is left untouched and
     * insertion order is kept, with an existing key staying in its slot.
     */
    private fun replaceCurveBone(key: String, curve: AnimationBone) {
        val nextBones = LinkedHashMap(currentAnimation.bones)
        nextBones[key] = curve
        currentAnimation = currentAnimation.copy(bones = nextBones)
    }

    private fun nearestCurveKeyTime(curve: AnimationBone, time: Float): Float? =
        nearestCurveKeyTime(curveKeyTimes(curve), time)

    /** Closest key time, accepted only within one 60 fps frame of [time]. */
    private fun nearestCurveKeyTime(times: Collection<Float>, time: Float): Float? =
        times.minByOrNull { abs(it - time) }?.takeIf { abs(it - time) <= 0.016666668f }

    /**
     * Scale takes priority over position, and position over rotation, when several channels have a
     * key near the time.
     */
    private fun AnimationBone.curveScalarAt(time: Float): Float? =
        scale.curveFrameAt(time)?.curveScalar()
            ?: position.curveFrameAt(time)?.curveScalar()
            ?: rotation.curveFrameAt(time)?.curveScalar()

    private fun LinkedHashMap<Float, AnimationKeyframe>.curveFrameAt(time: Float): AnimationKeyframe? =
        entries.firstOrNull { abs(it.key - time) <= 0.016666668f }?.value

    /**
     * Takes the first finite component in the order post.x, pre.x, post.y, pre.y, post.z, pre.z,
     * so a NaN or infinite component is skipped.
     */
    private fun AnimationKeyframe.curveScalar(): Float? =
        listOf(post.x, pre.x, post.y, pre.y, post.z, pre.z).firstNotNullOfOrNull { value ->
            value.toFloat().takeIf { it.isFinite() }
        }

    private fun curveKeyFrame(value: Float): AnimationKeyframe {
        // The scalar is stored in x. y and z are fixed at 1, and pre and post share one vector.
        val vector = Vec3(value.toDouble(), 1.0, 1.0)
        return AnimationKeyframe(vector, vector, AnimationInterpolationType.LINEAR)
    }

    private fun removeCurveKeyAt(
        source: LinkedHashMap<Float, AnimationKeyframe>,
        time: Float
    ): LinkedHashMap<Float, AnimationKeyframe> {
        val next = LinkedHashMap<Float, AnimationKeyframe>()
        source.forEach { (key, value) ->
            if (abs(key - time) > 0.016666668f) {
                next[key] = value
            }
        }
        // The result is re-sorted by time, because LinkedHashMap keeps insertion order only.
        return sortedKeyFrames(next)
    }

    private fun sortedKeyFrames(source: LinkedHashMap<Float, AnimationKeyframe>): LinkedHashMap<Float, AnimationKeyframe> =
        LinkedHashMap(source.toSortedMap())

    private fun curveKey(name: String): String = "_curve.$name"

    private fun particleGlowCurveName(nodeGuid: UUID, channel: AnimationEditorParticleGlowCurveChannel): String =
        "__particle_glow__:$nodeGuid:${channel.serializedName}"

    /** Resolves a name of the form `__particle_glow__:<node guid>:<channel>` to its particle window node. */
    private fun particleGlowCurveByName(name: String): AnimationEditorParticleGlowCurveRef? {
        // Any name without this prefix is not a particle glow curve, so callers fall through to
        // action weight and bone curves.
        if (!name.startsWith("__particle_glow__:")) {
            return null
        }
        // The limit of 2 keeps any later colons inside the channel part, which then fails the
        // channel lookup instead of being split off.
        val parts = name.removePrefix("__particle_glow__:").split(':', limit = 2)
        if (parts.size != 2) {
            return null
        }
        val nodeGuid = runCatching { UUID.fromString(parts[0]) }.getOrNull() ?: return null
        val channel = AnimationEditorParticleGlowCurveChannel.entries.firstOrNull { it.serializedName == parts[1] }
            ?: return null
        // Only particle effect window nodes carry a glow override; a guid that matches some other
        // node type yields null.
        val node = nodes.firstOrNull { it.guid == nodeGuid && it.typedNotifyType == "dbe:particle_effect_window" }
            ?: return null
        val raw = node.typedFields["glow_override"]
        // The non-null assertion throws if the node's glow_override field cannot be parsed.
        val glow = ParticleGlowOverride.fromJson(Gson().toJsonTree(raw))!!
        return AnimationEditorParticleGlowCurveRef(node, channel, glow)
    }

    private fun selectedParticleGlowCurve(): AnimationEditorParticleGlowCurveRef? =
        selectedCurveName?.let(::particleGlowCurveByName)

    private fun particleGlowCurveKeyTimes(ref: AnimationEditorParticleGlowCurveRef): List<Float> =
        ref.curve.keys().map { particleGlowTime(ref.node, it.time()) }

    private fun particleGlowCurveIntensity(ref: AnimationEditorParticleGlowCurveRef): Float {
        val intensity = when (ref.channel) {
            AnimationEditorParticleGlowCurveChannel.EMISSIVE -> ref.glow.emissive().intensity()
            AnimationEditorParticleGlowCurveChannel.BLOOM -> ref.glow.bloom().strength()
            AnimationEditorParticleGlowCurveChannel.SCREEN_LIGHT -> ref.glow.screenLight().intensity()
        }
        // The base intensity is clamped to 0..16 before it scales stored curve values.
        return intensity.coerceIn(0f, 16f)
    }

    private fun particleGlowDisplayValue(ref: AnimationEditorParticleGlowCurveRef, storedValue: Float): Float =
        particleGlowCurveIntensity(ref) * storedValue.coerceIn(0f, 16f)

    /**
     * Returns null for NaN or infinite input so callers can reject the edit.
     */
    private fun particleGlowStoredValue(ref: AnimationEditorParticleGlowCurveRef, displayValue: Float): Float? {
        if (!displayValue.isFinite()) {
            return null
        }
        val intensity = particleGlowCurveIntensity(ref)
        // With a near-zero intensity every display value maps to 0, which avoids dividing by it
        // below.
        if (intensity <= 0.0001f) {
            return 0f
        }
        // Display values are clamped to 0..intensity, so stored values always fall in 0..1. For
        // example, intensity 4 and display 3 store 0.75.
        return (displayValue.coerceIn(0f, intensity) / intensity).coerceIn(0f, 1f)
    }

    /**
     * Maps a curve's normalized time onto the timeline. For example, start 2, duration 3 and
     * normalized 0.5 give 3.5. A negative duration collapses every key onto the start time.
     */
    private fun particleGlowTime(node: AnimationEditorNotifyNode, normalizedTime: Float): Float =
        node.startTime + node.duration.coerceAtLeast(0f) * normalizedTime.coerceIn(0f, 1f)

    private fun particleGlowNormalizedTime(node: AnimationEditorNotifyNode, timelineTime: Float): Float {
        val duration = node.duration.coerceAtLeast(0f)
        // A zero-length window has no span to divide by, so every timeline time maps to 0.
        if (duration <= 0.0001f) {
            return 0f
        }
        return ((timelineTime - node.startTime) / duration).coerceIn(0f, 1f)
    }

    private fun particleGlowSnappedTime(node: AnimationEditorNotifyNode, timelineTime: Float): Float {
        // The end is clamped no lower than the clamped start, so coerceIn below never gets an
        // empty range.
        val start = node.startTime.coerceIn(0f, timelineLength)
        val end = node.endTime.coerceIn(start, timelineLength)
        return snapTimelineTime(timelineTime, true).coerceIn(start, end)
    }

    private fun updateParticleGlowCurve(ref: AnimationEditorParticleGlowCurveRef, curve: NormalizedScalarCurve): Boolean {
        val glow = when (ref.channel) {
            AnimationEditorParticleGlowCurveChannel.EMISSIVE -> {
                val current = ref.glow.emissive()
                ParticleGlowOverride(
                    1,
                    ref.glow.enabled(),
                    ParticleGlowOverride.Emissive(
                        current.forceFullbright(),
                        current.blendMode(),
                        current.colorMode(),
                        current.color(),
                        current.intensity(),
                        current.alphaAffectsGlow(),
                        curve
                    ),
                    ref.glow.bloom(),
                    ref.glow.screenLight()
                )
            }
            AnimationEditorParticleGlowCurveChannel.BLOOM -> {
                val current = ref.glow.bloom()
                ParticleGlowOverride(
                    1,
                    ref.glow.enabled(),
                    ref.glow.emissive(),
                    ParticleGlowOverride.Bloom(current.enabled(), current.profile(), current.strength(), curve),
                    ref.glow.screenLight()
                )
            }
            AnimationEditorParticleGlowCurveChannel.SCREEN_LIGHT -> {
                val current = ref.glow.screenLight()
                ParticleGlowOverride(
                    1,
                    ref.glow.enabled(),
                    ref.glow.emissive(),
                    ref.glow.bloom(),
                    ParticleGlowOverride.ScreenLight(
                        current.enabled(),
                        current.colorMode(),
                        current.color(),
                        current.intensity(),
                        current.radius(),
                        current.falloff(),
                        current.localOffset(),
                        curve
                    )
                )
            }
        }
        // Returns false when nothing changed, so an unchanged write neither marks the document
        // dirty nor rewrites the payload.
        if (glow == ref.glow) {
            return false
        }
        // Replaces the map rather than editing it, then regenerates payloadClass so the editor
        // text matches the new fields.
        ref.node.typedFields = LinkedHashMap(ref.node.typedFields).apply {
            put("glow_override", glow.toJson())
        }
        ref.node.payloadClass =
            TypedAnimationNotifyScriptCodec.fieldsToEditorText(ref.node.typedNotifyType, ref.node.typedFields)
        markDirty()
        return true
    }

    private fun actionBlendCurveName(): String = "__action_blend__"

    private fun actionRootMotionCurveName(): String = aeText("curve.root_motion_weight")

    private fun actionHeadLookCurveName(): String = aeText("curve.head_look_animation_weight")

    private fun actionCameraCurveName(): String = aeText("curve.camera_weight")

    private fun actionBoneBlendCurveName(boneName: String): String = "__action_blend__:$boneName"
}
