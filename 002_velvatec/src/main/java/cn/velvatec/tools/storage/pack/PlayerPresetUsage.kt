/*
 * Holds a player's preset usage as five string-keyed boolean maps plus a string tag list.
 */
package cn.velvatec.tools.storage.pack

/**
 * All properties are read-only and default to empty, so callers may set only the categories they
 * need.
 */
data class PlayerPresetUsage(
    val skills: Map<String, Boolean> = emptyMap(),
    val bindings: Map<String, Boolean> = emptyMap(),
    val combinations: Map<String, Boolean> = emptyMap(),
    val events: Map<String, Boolean> = emptyMap(),
    val boards: Map<String, Boolean> = emptyMap(),
    val tags: List<String> = emptyList()
)
