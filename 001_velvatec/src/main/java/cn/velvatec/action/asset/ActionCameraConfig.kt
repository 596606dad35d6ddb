/*
 * Gives a camera an optional weight curve that is sampled per frame and retimed along with its
 * animation. Each path drops a curve that has no keys and sets enabled to false before handing it
 * to ActionBlendConfig. When there is no usable curve, the weight falls back to DEFAULT_WEIGHT.
 */
package cn.velvatec.action.asset

import kotlin.ranges.coerceIn

data class ActionCameraConfig(
    val weightCurve: ActionBlendConfig? = null
) {
    /**
     * The result is clamped to 0..1. For example, a sample of 1.3 gives 1.0, and a null or keyless
     * curve also gives 1.0.
     */
    fun sampledWeight(time: Double, animationLength: Double): Double =
        weightCurve
            ?.takeIf { it.keys.isNotEmpty() }
            ?.copy(enabled = false)
            ?.sample(time, animationLength)
            ?.coerceIn(0.0, DEFAULT_WEIGHT)
            ?: DEFAULT_WEIGHT

    /**
     * A keyless curve becomes null here, so retiming clears it instead of keeping an empty one.
     */
    fun withRetimedTimeline(previousAnimationLength: Double, animationLength: Double): ActionCameraConfig =
        copy(
            weightCurve = weightCurve
                ?.takeIf { it.keys.isNotEmpty() }
                ?.copy(enabled = false)
                ?.withRetimedTimeline(previousAnimationLength, animationLength)
        )

    fun withReconciledTimelineLength(animationLength: Double): ActionCameraConfig =
        copy(
            weightCurve = weightCurve
                ?.takeIf { it.keys.isNotEmpty() }
                ?.copy(enabled = false)
                ?.withReconciledTimelineLength(animationLength)
        )

    companion object {
        const val DEFAULT_WEIGHT: Double = 1.0
    }
}
