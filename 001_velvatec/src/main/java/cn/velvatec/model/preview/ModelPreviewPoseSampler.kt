/*
 * Samples a named animation clip onto a model's bone poses at a chosen time for previewing. A
 * Session caches the playback instance and the list of animated bones for the last model and clip
 * pair. It rebuilds them, resetting every bone to an empty pose, when either the model or the clip
 * changes, and it skips the work when the same time is requested again. Each channel value passes
 * through a guard that substitutes a fallback on exceptions or non-finite results and logs each
 * distinct failure once. The object-level functions delegate to one shared default session, while
 * createSession gives callers independent caches.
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
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f

object ModelPreviewPoseSampler {

    /**
     * sampleTime starts as NaN, and NaN never equals any Float, so the first applySample on a new
     * cache always writes the pose.
     */
    private data class CachedSample(
        val animationName: String,
        val animation: AnimationClip,
        val instance: AnimationPlaybackInstance,
        val animatedBones: List<String>,
        var sampleTime: Float = Float.NaN,
    )

    class Session {
        private var cachedModel: ModelInstance? = null
        private var cachedSample: CachedSample? = null

        fun applySample(model: ModelInstance, animationName: String, timeSeconds: Float): Boolean {
            val animation = AnimationClipSet.getOrEmpty(model.index).getAnimation(animationName) ?: return false
            // The clip length is floored at zero so coerceIn never gets min above max; with length
            // 2.5, a time of 3.0 becomes 2.5 and a time of -1.0 becomes 0.0.
            val sampleTime = timeSeconds.coerceIn(0.0f, animation.animationLength.coerceAtLeast(0.0f))
            // Reuse the playback instance while the same model and clip are being sampled
            val sample = cachedSample
                .takeIf { cachedModel === model && it != null && it.animationName == animationName && it.animation === animation }
                ?: run {
                    // A null instance returns false before the cache is replaced, so the previous
                    // model and clip stay cached.
                    val instance = animInstance(model.animatable, AnimationIndex(model.index, animationName), false) ?: return false
                    // Resetting first returns bones driven by the previous clip but absent from
                    // this one to an empty pose.
                    resetPose(model)
                    // Keeps only bones present in both the model and the clip, in the model's key
                    // order.
                    val animatedBones = model.origin.bones.keys.filter { it in animation.bones }
                    CachedSample(animationName, animation, instance, animatedBones).also {
                        cachedModel = model
                        cachedSample = it
                    }
                }

            // A repeat request for the same clamped time leaves the pose untouched and still
            // reports success.
            if (sample.sampleTime == sampleTime) {
                return true
            }

            // The instance time is set before sampling because every channel getter below receives
            // this instance.
            sample.instance.time = sampleTime

            sample.animatedBones.forEach { boneName ->
                val boneAnimation = animation.bones.getValue(boneName)
                // An empty channel returns its fallback without calling the getter: zero for
                // position and rotation, one for scale.
                val position = sampleChannel(
                    model = model,
                    animationName = animationName,
                    boneName = boneName,
                    channel = "position",
                    sampleTime = sampleTime,
                    fallback = Vec3.ZERO,
                    keyframes = boneAnimation,
                ) { if (boneAnimation.position.isEmpty()) Vec3.ZERO else boneAnimation.getAnimPosAt(sampleTime, sample.instance).toVec3() }
                val rotation = sampleChannel(
                    model = model,
                    animationName = animationName,
                    boneName = boneName,
                    channel = "rotation",
                    sampleTime = sampleTime,
                    fallback = Vec3.ZERO,
                    keyframes = boneAnimation,
                ) { if (boneAnimation.rotation.isEmpty()) Vec3.ZERO else boneAnimation.getAnimRotAt(sampleTime, sample.instance).toVec3() }
                val scale = sampleChannel(
                    model = model,
                    animationName = animationName,
                    boneName = boneName,
                    channel = "scale",
                    sampleTime = sampleTime,
                    fallback = Vec3(1.0, 1.0, 1.0),
                    keyframes = boneAnimation,
                ) { if (boneAnimation.scale.isEmpty()) Vec3(1.0, 1.0, 1.0) else boneAnimation.getAnimScaleAt(sampleTime, sample.instance).toVec3() }

                model.pose.getBonePoseOrCreateEmpty(boneName).apply {
                    updateInternal(AnimationPlaybackKeyData(position, rotation, scale))
                    setChanged()
                }
            }

            // Runs once after every animated bone has been written, so it sees the complete new
            // pose.
            model.pose.snapRenderStateToCurrent()
            sample.sampleTime = sampleTime
            return true
        }

        /**
         * After clearing, the next applySample rebuilds its cache and resets the pose, even for
         * the same model and clip.
         */
        fun clear() {
            cachedModel = null
            cachedSample = null
        }
    }

    private val logger = DbeCore.logger("动画预览采样")
    /**
     * Concurrent set of log keys, shared by all sessions, so each failure is warned about once per
     * process.
     */
    private val loggedInvalidSamples = ConcurrentHashMap.newKeySet<String>()
    private val defaultSession = Session()

    fun createSession(): Session = Session()

    fun applySample(model: ModelInstance, animationName: String, timeSeconds: Float): Boolean =
        defaultSession.applySample(model, animationName, timeSeconds)

    fun clear() {
        defaultSession.clear()
    }

    /**
     * Clears every bone in the model's origin, not just the bones the new clip animates.
     */
    private fun resetPose(model: ModelInstance) {
        model.origin.bones.keys.forEach { boneName ->
            model.pose.getBonePoseOrCreateEmpty(boneName).apply {
                updateInternal(AnimationPlaybackKeyData())
                setChanged()
            }
        }
    }

    private fun Vector3f.toVec3(): Vec3 = Vec3(x.toDouble(), y.toDouble(), z.toDouble())

    private fun sampleChannel(
        model: ModelInstance,
        animationName: String,
        boneName: String,
        channel: String,
        sampleTime: Float,
        fallback: Vec3,
        keyframes: AnimationBone,
        sampler: () -> Vec3,
    ): Vec3 {
        // Throwable is caught, so any failure inside a getter degrades to the fallback rather than
        // aborting the whole sample.
        val sampled = try {
            sampler()
        } catch (throwable: Throwable) {
            logInvalidSample(
                model = model,
                animationName = animationName,
                boneName = boneName,
                channel = channel,
                sampleTime = sampleTime,
                sampled = null,
                keyframes = keyframes,
                reason = "exception=${throwable::class.simpleName}: ${throwable.message.orEmpty()}",
            )
            return fallback
        }

        // A result with any NaN or infinite component is replaced as well, because a single bad
        // axis would corrupt the pose.
        if (!sampled.isFinite()) {
            logInvalidSample(
                model = model,
                animationName = animationName,
                boneName = boneName,
                channel = channel,
                sampleTime = sampleTime,
                sampled = sampled,
                keyframes = keyframes,
                reason = "non_finite",
            )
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
        reason: String,
    ) {
        // The reason is part of the key, so an exception and a non_finite result on the same
        // channel each log once, and exceptions with different messages log separately.
        val key = "${model.index}|$animationName|$boneName|$channel|$reason"
        if (!loggedInvalidSamples.add(key)) {
            return
        }

        logger.warn(
            "[AnimationPreviewSampleInvalid] model={} animation={} bone={} channel={} time={} reason={} sampled={} keyframes={}",
            model.index ,animationName, boneName, channel, sampleTime, reason, sampled, describeChannel(keyframes, channel),
        )
    }

    /**
     * An unknown channel name yields an empty description.
     */
    private fun describeChannel(keyframes: AnimationBone, channel: String): String {
        val entries = when (channel) {
            "position" -> keyframes.position
            "rotation" -> keyframes.rotation
            "scale" -> keyframes.scale
            else -> emptyMap()
        }
        // With limit 4, at most four keyframes are listed, followed by "..." if the channel has
        // more.
        return entries.entries.joinToString(";", limit = 4, truncated = "...") { (time, keyframe) ->
            "$time pre=${keyframe.pre} post=${keyframe.post} mode=${keyframe.interpolation}"
        }
    }

    private fun Vec3.isFinite(): Boolean =
        x.isFinite() && y.isFinite() && z.isFinite()
}
