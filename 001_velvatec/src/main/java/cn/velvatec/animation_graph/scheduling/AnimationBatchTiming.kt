package cn.velvatec.animation_graph.scheduling

/** Time spent in each stage of one parallel animation batch of [batchSize] entities. */
data class AnimationBatchTiming(
    val levelName: String,
    val side: String,
    val batchSize: Int,
    val captureNanos: Long,
    val updateNanos: Long,
    val finishUpdateNanos: Long,
    val evaluateNanos: Long,
    val commitNanos: Long
)
