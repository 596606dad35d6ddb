package cn.velvatec.tools.blueprint.client.state_tree.model

/** A port under the cursor. */
data class StateTreePortHit(val nodeId: String, val port: StateTreeNodePortKind)
