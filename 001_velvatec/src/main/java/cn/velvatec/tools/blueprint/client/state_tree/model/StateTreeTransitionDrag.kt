package cn.velvatec.tools.blueprint.client.state_tree.model

/** A transition being dragged out of a node's port. */
data class StateTreeTransitionDrag(val nodeId: String, val port: StateTreeNodePortKind)
