package cn.velvatec.animation_graph.debug.profiler

/** Accumulated and peak milliseconds of one node over the frames in which it reported a duration. */
data class NodeDurationStats(
    val nodeId: String,
    val totalMs: Double,
    val maxMs: Double,
    val samples: Int
)
