package cn.velvatec.physics.level

/**
 * 一次推进的完成记录：请求序号、游戏 tick、世界纪元、完成时间、物理推进序号与子步数。
 */
data class PhysicsLevelStepCompletion(
    val requestSequence: Long,
    val gameTick: Long,
    val worldEpoch: Long,
    val completedAtNanos: Long,
    val physicsStepSequence: Long,
    val substeps: Int,
)
