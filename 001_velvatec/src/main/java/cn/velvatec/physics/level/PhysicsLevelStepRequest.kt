package cn.velvatec.physics.level

/**
 * 一次推进请求。
 */
data class PhysicsLevelStepRequest(
    val requestSequence: Long,
    val gameTick: Long,
    val requestedAtNanos: Long,
    val worldEpoch: Long,
)
