/*
 * Configures root motion for an action and derives copies that fit a changed animation length. The
 * optional weight curve is copied before it is sampled or retimed.
 */
package cn.velvatec.action.asset

import cn.velvatec.animation.root_motion.policy.RootMotionAxisMask

data class ActionRootMotionConfig(
    val enabled: Boolean = false,
    val rootBoneName: String = "root",
    val axisMask: RootMotionAxisMask = RootMotionAxisMask(
        true,
        false,
        true,
        false
    ),
    val rootMotionWeight: Double = 1.0,
    val weightCurve: ActionBlendConfig? = null,
    val rootYawScale: Double = 1.0,
    val vanillaMovementRetention: Double = 0.0
) {
    /**
     * Clamps the curve sample to 0..1, so a sample of 1.3 gives 1.0; with no curve the weight is
     * 1.0.
     */
    fun sampledControlWeight(time: Double, animationLength: Double): Double =
        weightCurve
            ?.copy()
            ?.sample(time, animationLength)
            ?.coerceIn(0.0, 1.0)
            ?: 1.0

    /**
     * A curve with no keys becomes null in the result rather than being retimed.
     */
    fun withRetimedTimeline(previousAnimationLength: Double, animationLength: Double): ActionRootMotionConfig =
        copy(
            weightCurve = weightCurve?.takeIf { it.keys.isNotEmpty() }?.copy()
                ?.withRetimedTimeline(previousAnimationLength, animationLength)
        )

    fun withReconciledTimelineLength(animationLength: Double): ActionRootMotionConfig =
        copy(
            weightCurve = weightCurve?.takeIf { it.keys.isNotEmpty() }?.copy()
                ?.withReconciledTimelineLength(animationLength)
        )
}
