package cn.velvatec.tools.blueprint.subgraph.core

/** A sub graph named by its owner and its id within that owner. */
data class BlueprintSubGraphReference(val owner: BlueprintSubGraphOwner, val subGraphId: String)
