/*
 * Describes one animation graph; only the first three fields must be given, and the others default
 * to empty.
 */
package cn.velvatec.npc.network.editor.animation_graph

data class NpcAnimationGraphListEntry(
    val blueprintName: String,
    val graphId: String,
    val modelIndex: String,
    val skeletonId: String = "",
    val parentGraphIds: List<String> = emptyList(),
    val displayName: String = "",
)
