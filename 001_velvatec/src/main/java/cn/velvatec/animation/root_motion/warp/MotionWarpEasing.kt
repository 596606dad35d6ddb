/*
 * Names four easing choices; the constants carry no behavior of their own.
 */
package cn.velvatec.animation.root_motion.warp

enum class MotionWarpEasing {
    LINEAR,
    EASE_IN,
    EASE_OUT,
    EASE_IN_OUT
}
