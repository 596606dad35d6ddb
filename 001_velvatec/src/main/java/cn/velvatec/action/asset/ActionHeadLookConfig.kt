/*
 * Holds an optional curve that scales head-look animation weight over time, with 1.0 as the
 * fallback. Unlike the camera weight, sampling needs no animation length. The curve is timed by
 * its own keys, while retiming still goes through ActionBlendConfig with the animation's lengths.
 */
package cn.velvatec.action.asset

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

data class ActionHeadLookConfig(
    val animationWeightCurve: ActionBlendConfig? = null
) {
    fun sampledAnimationWeight(time: Double): Double {
        // The curve has enabled set to false before the keys check, matching how the retime paths
        // prepare it.
        val curve = animationWeightCurve?.copy(enabled = false) ?: return DEFAULT_ANIMATION_WEIGHT
        if (curve.keys.isEmpty()) {
            return DEFAULT_ANIMATION_WEIGHT
        }
        // The curve is sampled over its own authored span, ending at its last key.
        val authoredLength = curve.keys.lastOrNull()?.time ?: time
        // For example, keys ending at 0.5 make a time of 0.25 sample against length 0.5. A
        // negative last key time is raised to 0, and the result is clamped to 0..1.
        return curve.sample(
            time = time,
            animationLength = authoredLength.coerceAtLeast(0.0)
        ).coerceIn(0.0, DEFAULT_ANIMATION_WEIGHT)
    }

    /**
     * As with the camera curve, a keyless curve is cleared to null instead of being retimed.
     */
    fun withRetimedTimeline(previousAnimationLength: Double, animationLength: Double): ActionHeadLookConfig =
        copy(
            animationWeightCurve = animationWeightCurve
                ?.takeIf { it.keys.isNotEmpty() }
                ?.copy(enabled = false)
                ?.withRetimedTimeline(previousAnimationLength, animationLength)
        )

    fun withReconciledTimelineLength(animationLength: Double): ActionHeadLookConfig =
        copy(
            animationWeightCurve = animationWeightCurve
                ?.takeIf { it.keys.isNotEmpty() }
                ?.copy(enabled = false)
                ?.withReconciledTimelineLength(animationLength)
        )

    companion object {
        const val DEFAULT_ANIMATION_WEIGHT: Double = 1.0
    }
}
