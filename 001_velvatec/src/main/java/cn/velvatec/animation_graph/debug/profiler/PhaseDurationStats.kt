/*
 * Per-phase profiler aggregates: frame counts, including moved and blend-space frames, with timing
 * statistics for total, update, evaluate and the gaps before and after evaluation.
 */
package cn.velvatec.animation_graph.debug.profiler

data class PhaseDurationStats(
    val phase: String,
    val frameCount: Int,
    val movedFrameCount: Int,
    val blendSpaceFrameCount: Int,
    val totalDuration: DurationStats,
    val updateDuration: DurationStats,
    val evaluateDuration: DurationStats,
    val preEvaluateGap: DurationStats,
    val postEvaluateGap: DurationStats
)
