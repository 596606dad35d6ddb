/*
 * Pairs a target faction id with a relation string for faction options.
 */
package cn.velvatec.npc.network.editor.basic

data class NpcFactionRelationOptionPayload(
    val targetFactionId: String,
    val relation: String
)
