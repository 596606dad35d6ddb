/*
 * Holds a warmup slice's completion flag, next layer and node indices, and processed node count.
 */
package cn.velvatec.animation_graph.instance

data class GraphUpdatePassWarmupSliceResult(
    val complete: Boolean,
    val nextLayerIndex: Int,
    val nextNodeIndex: Int,
    val processedNodes: Int,
)
