/*
 * GraphValidator also reports duplicate node ids as MISSING_NODE and unconnected required inputs
 * as MISSING_OUTPUT.
 */
package cn.velvatec.animation_graph.serialization

/** Kind of a graph validation error. */
enum class ErrorType {
    MISSING_NODE,
    MISSING_OUTPUT,
    PORT_NOT_FOUND,
    CYCLIC_DEPENDENCY,
    INVALID_PARAMETER_TYPE,
    TYPE_MISMATCH,
    MISSING_PARAMETER,
    MISSING_ANIMATION,
    MISSING_BONES,
    SKELETON_MISMATCH,
    UNREGISTERED_NODE_IMPL
}
