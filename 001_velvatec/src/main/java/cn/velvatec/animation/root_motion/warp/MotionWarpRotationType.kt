/*
 * Names two rotation targets for warping: the default one or facing.
 */
package cn.velvatec.animation.root_motion.warp

enum class MotionWarpRotationType {
    DEFAULT,
    FACING
}
