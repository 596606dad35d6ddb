/*
 * Immutable per-stage timing summary: total and peak milliseconds over a sample count.
 */
package cn.velvatec.animation_graph.debug.profiler

data class StageDurationStats(
    val stageName: String,
    val totalMs: Double,
    val maxMs: Double,
    val samples: Int
)
