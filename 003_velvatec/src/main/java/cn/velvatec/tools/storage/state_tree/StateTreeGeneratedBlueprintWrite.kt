package cn.velvatec.tools.storage.state_tree

/** A generated blueprint of a state tree to write: its ref and its JSON. */
data class StateTreeGeneratedBlueprintWrite(val ref: String, val json: String)
