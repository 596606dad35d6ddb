package cn.velvatec.animation_graph.debug.profiler

/** Summary of the recorded frames: duration statistics per measure, node counts, slowest nodes and per-phase summaries. */
data class GraphPerformanceReport(
    val frameCount: Int,
    val graphId: String,
    val entityId: Int,
    val totalDuration: DurationStats,
    val updateDuration: DurationStats,
    val updatePassDuration: DurationStats,
    val evaluateDuration: DurationStats,
    val preEvaluateGap: DurationStats,
    val postEvaluateGap: DurationStats,
    val activeNodeCount: NumericStats,
    val warmFrameDuration: DurationStats,
    val slowestNodes: List<NodeDurationStats>,
    val phaseSummaries: List<PhaseDurationStats>
)
