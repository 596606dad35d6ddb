package cn.velvatec.tools.storage.state_tree

/** A generated blueprint moving from one ref to another, written with the given JSON. */
data class StateTreeGeneratedBlueprintRename(val oldRef: String, val newRef: String, val json: String)
