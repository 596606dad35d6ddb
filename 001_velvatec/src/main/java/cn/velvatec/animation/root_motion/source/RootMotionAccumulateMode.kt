package cn.velvatec.animation.root_motion.source

/**
 * RootMotion source 组合模式。
 */
enum class RootMotionAccumulateMode {
    /**
     * OVERRIDE replaces the accumulated root motion, while ADDITIVE adds to it.
     */
    OVERRIDE,
    ADDITIVE
}
