/*
 * Holds a blueprint rename: the old ref, the new ref and a json string.
 */
package cn.velvatec.npc.network.editor.state_tree

data class StateTreeBlueprintRenamePayload(val oldRef: String, val newRef: String, val json: String)
