package cn.velvatec.animation_graph.serialization

/** A graph file could not be read as a graph definition at all. */
class GraphLoadException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
