/*
 * Holds one selectable model for the editor, where displayName falls back to modelIndex when it is
 * omitted.
 */
package cn.velvatec.npc.network.editor.basic

data class NpcModelOptionPayload(
    val modelIndex: String,
    val displayName: String = modelIndex
)
