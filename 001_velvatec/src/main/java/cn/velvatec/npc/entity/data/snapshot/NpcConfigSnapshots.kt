package cn.velvatec.npc.entity.data.snapshot

/**
 * Default faction id, used when a snapshot carries none.
 */
internal const val DEFAULT_FACTION_ID = "neutral"
