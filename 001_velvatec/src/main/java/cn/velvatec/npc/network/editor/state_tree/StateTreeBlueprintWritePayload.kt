/*
 * Holds a blueprint write: the target ref and a json string.
 */
package cn.velvatec.npc.network.editor.state_tree

data class StateTreeBlueprintWritePayload(val ref: String, val json: String)
