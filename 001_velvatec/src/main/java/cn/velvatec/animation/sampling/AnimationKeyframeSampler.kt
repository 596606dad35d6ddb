/*
 * Samples a 3D channel from keyframes keyed by time. sample finds the pair of keyframes around the
 * given time and turns the time into a 0–1 progress. It then runs linear or Catmull-Rom
 * interpolation, chosen by the later keyframe, and reads keyframe values through the supplied
 * resolver. Outside the keyed range the value of the edge keyframe is held. Helpers convert
 * positions and degree rotations into a scaled form with flipped axes.
 */
package cn.velvatec.animation.sampling

import cn.velvatec.animation.asset.AnimationInterpolationType
import cn.velvatec.animation.asset.AnimationKeyframe
import cn.velvatec.animation.asset.AnimationKeyframeInterpolation
import org.joml.Vector3f
import kotlin.math.PI

object AnimationKeyframeSampler {
    /**
     * Returns defaultValue only for an empty map. A single keyframe is held for all times: its
     * post value at or after its key, its pre value before it.
     */
    fun sample(
        keyframes: LinkedHashMap<Float, AnimationKeyframe>,
        time: Float,
        resolver: AnimationKeyframeValueResolver,
        defaultValue: Vector3f
    ): Vector3f {
        if (keyframes.isEmpty()) return defaultValue

        // Segments are searched in map iteration order, so keys must have been inserted in
        // ascending time. Each segment covers [t1, t2).
        val entries = keyframes.entries.toList()
        val frames = entries.map { it.value }

        // Find the two keyframes surrounding [time] and interpolate between them
        for (i in 0 until entries.size - 1) {
            val (t1, kf1) = entries[i]
            val (t2, kf2) = entries[i + 1]

            if (time >= t1 && time < t2) {
                // For keys 0, 1, 2 and time 1.5 the match is i = 1 with progress (1.5 - 1) / (2 -
                // 1) = 0.5.
                val progress = (time - t1) / (t2 - t1)
                return interpolate(frames, i, progress, kf2.interpolation, resolver)
            }
        }

        // If time is beyond the last keyframe, hold the final value
        if (time >= entries.last().key) {
            // A time equal to the last key lands here, because segment ranges exclude their end.
            return resolver.evalPost(entries.last().value)
        }

        // Otherwise time is before the first keyframe, hold the first value
        return resolver.evalPre(entries.first().value)
    }


    private fun interpolate(
        frames: List<AnimationKeyframe>,
        index: Int,
        progress: Float,
        interpolationType: AnimationInterpolationType,
        resolver: AnimationKeyframeValueResolver
    ): Vector3f {
        val current = frames[index]
        val next = frames[index + 1]
        return when (interpolationType) {
            // Blends from the current frame's post value to the next frame's pre value, so a frame
            // whose pre and post values differ jumps at its key.
            AnimationInterpolationType.LINEAR -> AnimationKeyframeInterpolation.linear(
                resolver.evalPost(current),
                resolver.evalPre(next),
                progress
            )

            AnimationInterpolationType.CATMULLROM -> AnimationKeyframeInterpolation.catmullRomSegment(
                frames,
                index,
                progress,
                resolver::evalPre,
                resolver::evalPost
            )
        }
    }

    /**
     * Positions are divided by 16 with X negated, so (16, 8, 0) becomes (-1, 0.5, 0). Rotations
     * negate X and Y.
     */
    val POSITION_TRANSFORM = Vector3f(-0.0625f, 0.0625f, 0.0625f)
    val ROTATION_TRANSFORM = Vector3f(-1f, -1f, 1f)
    /**
     * Both helpers write into a new Vector3f and leave the argument unchanged.
     */
    fun applyPositionTransform(pos: Vector3f): Vector3f {
        return pos.mul(POSITION_TRANSFORM, Vector3f())
    }
    fun applyRotationTransform(rot: Vector3f): Vector3f {
        // Degrees become radians after the sign flip, so (90, 0, 0) becomes about (-1.5708, 0, 0).
        return rot.mul(ROTATION_TRANSFORM, Vector3f()).mul((PI / 180f).toFloat())
    }

}
