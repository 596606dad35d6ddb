package cn.velvatec.animation.root_motion.source

/**
 * RootMotion源配置
 * 用于Source范围的可配置策略
 */
data class RootMotionSettings(
    // 是否忽略竖直方向累积
    var ignoreZ: Boolean = false
)
