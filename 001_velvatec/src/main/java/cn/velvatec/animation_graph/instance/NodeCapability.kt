/*
 * Names four node capability kinds, from pure evaluation to issuing commands.
 */
package cn.velvatec.animation_graph.instance

enum class NodeCapability {
    PURE_EVALUATE,
    UPDATE_STATEFUL,
    UPDATE_WORLD_QUERY,
    UPDATE_COMMAND,
}
