/*
 * Names who controls yaw: program, root motion, curve, or hold.
 */
package cn.velvatec.animation.root_motion.policy

enum class RootMotionLocomotionYawOwner {
    PROGRAM,
    ROOT_MOTION,
    CURVE,
    HOLD
}
