/*
 * Names three sources a warp point can come from: none, static, or a bone.
 */
package cn.velvatec.animation.root_motion.warp

enum class MotionWarpPointAnimationProvider {
    NONE,
    STATIC,
    BONE
}
