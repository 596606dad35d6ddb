/*
 * Holds one faction choice for the editor: its id, label, default player relation and per-faction
 * relations.
 */
package cn.velvatec.npc.network.editor.basic

data class NpcFactionOptionPayload(
    val id: String,
    val displayName: String,
    val defaultPlayerRelation: String,
    val factionRelations: List<NpcFactionRelationOptionPayload>
)
