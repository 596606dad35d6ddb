package cn.velvatec.animation_graph.debug.profiler

/** Accumulated and peak milliseconds of one key of a duration breakdown over its sample count. */
data class BreakdownDurationStats(
    val key: String,
    val totalMs: Double,
    val maxMs: Double,
    val samples: Int
)
