package cn.velvatec.npc.server.preset

/**
 * The metadata file of an NPC template: format version, id, the name shown in lists, who saved
 * it and when.
 */
data class NpcTemplateMetadata(
    val schemaVersion: Int,
    val id: String,
    val displayName: String,
    val savedBy: String,
    val savedAtMillis: Long,
)
