package cn.velvatec.npc.ai.faction.data

/**
 * How one faction stands toward another, or toward players. The names are what the editor sends
 * and what is saved.
 */
enum class NpcFactionRelation {
    /**
     * Renaming an entry breaks saved data: unknown saved names are skipped or read as NEUTRAL.
     */
    FRIENDLY,
    NEUTRAL,
    HOSTILE,
}
