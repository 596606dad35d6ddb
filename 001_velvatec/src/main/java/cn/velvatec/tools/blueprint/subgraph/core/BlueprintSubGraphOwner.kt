package cn.velvatec.tools.blueprint.subgraph.core

/** The element a sub graph belongs to: its kind and its id. */
data class BlueprintSubGraphOwner(val ownerType: BlueprintSubGraphOwnerType, val ownerId: String)
