package cn.velvatec.physics.level

/**
 * 一段最近样本窗口的性能摘要。
 */
internal data class PhysicsLevelPerformanceSnapshot(
    val observedBatches: Long,
    val warmupSkipped: Int,
    val recordedBatches: Long,
    val windowSamples: Int,
    val capacity: Int,
    val peakBodies: Int,
    val batchAverageNanos: Long,
    val batchP50Nanos: Long,
    val batchP95Nanos: Long,
    val batchP99Nanos: Long,
    val batchMaxNanos: Long,
    val solveAverageNanos: Long,
    val solveP50Nanos: Long,
    val solveP95Nanos: Long,
    val solveP99Nanos: Long,
    val solveMaxNanos: Long,
)
