package cn.velvatec.animation_graph.serialization

import cn.velvatec.animation_graph.GraphDataType

/** One problem found in a graph definition, with where it is and, when known, how to fix it. */
data class ValidationError(
    val type: ErrorType,
    val message: String,
    val nodeId: String? = null,
    val portName: String? = null,
    val boneName: String? = null,
    val expectedType: GraphDataType? = null,
    val actualType: GraphDataType? = null,
    val details: String? = null,
    val suggestion: String? = null
)
