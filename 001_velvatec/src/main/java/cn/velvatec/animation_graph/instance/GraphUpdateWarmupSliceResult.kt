/*
 * Holds a warmup slice's completion flag and processed node count, with no resume position.
 */
package cn.velvatec.animation_graph.instance

data class GraphUpdateWarmupSliceResult(
    val complete: Boolean,
    val processedNodes: Int,
)
