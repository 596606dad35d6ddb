package cn.velvatec.animation_graph.scheduling

/** Time spent in each stage of one entity's five-stage animation step. */
data class AnimationBatchStageTiming(
    val captureNanos: Long,
    val updateNanos: Long,
    val finishUpdateNanos: Long,
    val evaluateNanos: Long,
    val commitNanos: Long
)
