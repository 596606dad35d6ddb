package cn.velvatec.animation_graph.nodes

/**
 * Pairs a typed payload with its string key.
 */
data class LegIkTypedCommand<T : Any>(
    val payload: T,
    val key: String,
)
