/*
 * Names three ways to rotate toward a target: slerp, clamped slerp, or a constant rate.
 */
package cn.velvatec.animation.root_motion.warp

enum class MotionWarpRotationMethod {
    SLERP,
    SLERP_CLAMPED,
    CONSTANT_RATE
}
