package cn.velvatec.tools.blueprint.client.state_tree.bridge

/**
 * A state tree blueprint session that edits a sub graph: where the sub graph is stored ([ref]),
 * its id and name, and the state (or other owner) and parent graph node it belongs to.
 */
data class StateTreeSubGraphSessionInfo(
    val ref: String,
    val subGraphId: String,
    val displayName: String,
    val treeId: String,
    val ownerKind: String,
    val ownerId: String,
    val parentNodeId: String,
    val metadata: Map<String, String>,
)
