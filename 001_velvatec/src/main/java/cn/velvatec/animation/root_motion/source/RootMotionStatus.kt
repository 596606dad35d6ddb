package cn.velvatec.animation.root_motion.source

/**
 * RootMotion源状态（内部跟踪）
 */
data class RootMotionStatus(
    var finished: Boolean = false,           // 是否已结束
    var markedForRemoval: Boolean = false    // 标记为待移除
)
