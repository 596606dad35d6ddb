/*
 * Holds one template list entry with its id, display name and last-modified time.
 */
package cn.velvatec.npc.network.preset

data class NpcTemplateOptionPayload(
    val id: String,
    val displayName: String,
    val lastModified: Long
)
