/*
 * Names two path choices for warping: a direct path or one that avoids obstacles.
 */
package cn.velvatec.animation.root_motion.warp

enum class MotionWarpPathMode {
    DIRECT,
    AVOID_OBSTACLES
}
