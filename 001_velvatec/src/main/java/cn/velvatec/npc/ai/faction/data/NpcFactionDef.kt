package cn.velvatec.npc.ai.faction.data

/**
 * One faction: its normalized id, the name shown in the editor, and how its NPCs treat players.
 */
data class NpcFactionDef(
    val id: String,
    val displayName: String,
    val defaultPlayerRelation: NpcFactionRelation = NpcFactionRelation.NEUTRAL,
)
