/*
 * Samples a named animation clip at a clamped time and writes each animated bone's position,
 * rotation and scale into a model's pose for preview. A Session caches the playback instance and
 * the animated bone list for one model and clip, and skips all work when asked for the same time
 * again. The object-level functions delegate to one shared default session. Each channel goes
 * through sampleChannel, which swaps thrown exceptions or non-finite vectors for a neutral
 * fallback and logs each distinct failure once.
 */
package cn.velvatec.model.preview

import cn.velvatec.DbeCore
import cn.velvatec.animation.asset.AnimationBone
import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.asset.AnimationIndex
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.controller.animInstance
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.model.ModelInstance
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f
import java.util.concurrent.ConcurrentHashMap

internal object ModelPreviewPoseSampler {
    /**
     * sampleTime starts as NaN, and NaN never equals any Float, so the first applySample on a
     * fresh entry always writes the pose.
     */
    private data class CachedSample(
        val animationName: String,
        val animation: AnimationClip,
        val instance: AnimationPlaybackInstance,
        val animatedBones: List<String>,
        var sampleTime: Float = Float.NaN
    )

    fun createSession(): Session = Session()

    class Session {
        private var cachedModel: ModelInstance? = null
        private var cachedSample: CachedSample? = null

        fun applySample(model: ModelInstance, animationName: String, timeSeconds: Float): Boolean {
            // An empty name means no animation: bones go back to empty key data, the cache is
            // dropped, and the call still counts as success.
            if (animationName.isEmpty()) {
                resetPose(model)
                clear()
                return true
            }
            val animation = AnimationClipSet.getOrEmpty(model.index).getAnimation(animationName)
            if (animation == null) {
                resetPose(model)
                clear()
                return false
            }
            // For a clip 2.0 long, 3.5 becomes 2.0 and -1 becomes 0; a negative length is treated
            // as 0, so every time maps to 0.
            val sampleTime = timeSeconds.coerceIn(0f, animation.animationLength.coerceAtLeast(0f))
            // The cache is reused only for the identical model object, the same name and the
            // identical clip object, so a different clip object under the same name rebuilds it.
            val sample = cachedSample?.takeIf {
                cachedModel === model && it.animationName == animationName && it.animation === animation
            }
                ?: run {
                    // If no playback instance can be made, the call returns false and leaves the
                    // pose and cache untouched.
                    val instance = animInstance(model.animatable, AnimationIndex(model.index, animationName), false) ?: return false
                    // Resetting only on rebuild clears bones left posed by the previous clip,
                    // which the new clip may not touch.
                    resetPose(model)
                    // Keeps bones found in both the model and the clip, in the model's order; clip
                    // bones missing from the model are ignored.
                    val animatedBones = model.origin.bones.keys.filter { boneName -> boneName in animation.bones }
                    CachedSample(
                        animationName = animationName,
                        animation = animation,
                        instance = instance,
                        animatedBones = animatedBones
                    ).also {
                        cachedModel = model
                        cachedSample = it
                    }
                }

            // An unchanged time skips sampling, since the pose already holds this result.
            if (sample.sampleTime == sampleTime) return true
            sample.instance.time = sampleTime
            sample.animatedBones.forEach { boneName ->
                val animBone = animation.bones.getValue(boneName)
                val data = AnimationPlaybackKeyData(
                    sampleChannel(model, animationName, boneName, "position", sampleTime, Vec3.ZERO, animBone) {
                        // An empty channel yields the neutral value without calling the sampler.
                        if (animBone.position.isEmpty()) Vec3.ZERO else animBone.getAnimPosAt(sampleTime, sample.instance).toVec3()
                    },
                    sampleChannel(model, animationName, boneName, "rotation", sampleTime, Vec3.ZERO, animBone) {
                        if (animBone.rotation.isEmpty()) Vec3.ZERO else animBone.getAnimRotAt(sampleTime, sample.instance).toVec3()
                    },
                    sampleChannel(model, animationName, boneName, "scale", sampleTime, Vec3(1.0, 1.0, 1.0), animBone) {
                        if (animBone.scale.isEmpty()) Vec3(1.0, 1.0, 1.0) else animBone.getAnimScaleAt(sampleTime, sample.instance).toVec3()
                    }
                )
                val bonePose = model.pose.getBonePoseOrCreateEmpty(boneName)
                bonePose.updateInternal(data)
                bonePose.setChanged()
            }
            model.pose.snapRenderStateToCurrent()
            // Recorded only after every bone is written, so an early return or exception leaves
            // the next call to sample again.
            sample.sampleTime = sampleTime
            return true
        }

        /**
         * Drops the cache only; the model's pose keeps whatever was last written.
         */
        fun clear() {
            cachedModel = null
            cachedSample = null
        }
    }

    fun applySample(model: ModelInstance, animationName: String, timeSeconds: Float): Boolean =
        defaultSession.applySample(model, animationName, timeSeconds)

    fun clear() {
        defaultSession.clear()
    }

    /**
     * Shared by every caller of the object-level applySample and clear.
     */
    private val defaultSession = Session()

    private val logger = DbeCore.logger("动画预览采样")
    /**
     * Shared across all sessions and never emptied, so each distinct failure key is logged at most
     * once while this object lives.
     */
    private val loggedInvalidSamples = ConcurrentHashMap.newKeySet<String>()

    private fun resetPose(model: ModelInstance) {
        model.origin.bones.keys.forEach { boneName ->
            val bonePose = model.pose.getBonePoseOrCreateEmpty(boneName)
            bonePose.updateInternal(AnimationPlaybackKeyData())
            bonePose.setChanged()
        }
    }

    private fun Vector3f.toVec3() = Vec3(x.toDouble(), y.toDouble(), z.toDouble())

    private fun sampleChannel(
        model: ModelInstance,
        animationName: String,
        boneName: String,
        channel: String,
        sampleTime: Float,
        fallback: Vec3,
        keyframes: AnimationBone,
        sampler: () -> Vec3
    ): Vec3 {
        // runCatching catches any Throwable; the return inside getOrElse exits sampleChannel
        // itself because getOrElse is inline.
        val sampled = runCatching(sampler).getOrElse {
            logInvalidSample(model, animationName, boneName, channel, sampleTime, null, keyframes, "exception=${it.javaClass.simpleName}: ${it.message.orEmpty()}")
            return fallback
        }
        if (!sampled.isFinite()) {
            logInvalidSample(model, animationName, boneName, channel, sampleTime, sampled, keyframes, "non_finite")
            return fallback
        }
        return sampled
    }

    private fun logInvalidSample(
        model: ModelInstance,
        animationName: String,
        boneName: String,
        channel: String,
        sampleTime: Float,
        sampled: Vec3?,
        keyframes: AnimationBone,
        reason: String
    ) {
        // The key leaves out time and sampled value, so one failing channel logs once across all
        // times; exception text is part of the reason, so different messages log separately.
        val dedupeKey = "${model.index}|$animationName|$boneName|$channel|$reason"
        if (!loggedInvalidSamples.add(dedupeKey)) return
        logger.warn(
            "[AnimationPreviewSampleInvalid] model={} animation={} bone={} channel={} time={} reason={} sampled={} keyframes={}",
            model.index,
            animationName,
            boneName,
            channel,
            sampleTime,
            reason,
            sampled,
            describeChannel(keyframes, channel)
        )
    }

    private fun describeChannel(keyframes: AnimationBone, channel: String): String {
        val frames = when (channel) {
            "position" -> keyframes.position
            "rotation" -> keyframes.rotation
            "scale" -> keyframes.scale
            else -> emptyMap()
        }
        // Lists at most four keyframes and then "...".
        return frames.entries.joinToString(";", limit = 4, truncated = "...") { (time, keyframe) ->
            "$time pre=${keyframe.pre} post=${keyframe.post} mode=${keyframe.interpolation}"
        }
    }

    private fun Vec3.isFinite(): Boolean =
        x.isFinite() && y.isFinite() && z.isFinite()
}
