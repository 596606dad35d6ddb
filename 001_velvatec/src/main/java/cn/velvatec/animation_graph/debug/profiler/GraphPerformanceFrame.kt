package cn.velvatec.animation_graph.debug.profiler

import cn.velvatec.animation_graph.GraphParallelismMode

/** Timings of one recorded graph frame, in nanoseconds, with the frame's node durations and diagnostics. */
data class GraphPerformanceFrame(
    val frameIndex: Long,
    val graphId: String,
    val entityId: Int,
    val updateDurationNs: Long,
    val updatePassDurationNs: Long,
    val evaluateDurationNs: Long,
    val preEvaluateGapNs: Long = 0L,
    val postEvaluateGapNs: Long = 0L,
    val totalDurationNs: Long,
    val activeNodeCount: Int,
    val totalNodeCount: Int,
    val parallelMode: GraphParallelismMode,
    val nodeDurationsNs: Map<String, Long>,
    val diagnostics: GraphPerformanceFrameDiagnostics = GraphPerformanceFrameDiagnostics.EMPTY
)
