/*
 * Holds one action category: its id, display name and assigned action ids.
 */
package cn.velvatec.action.authoring

data class ActionCategoryDefinition(
    val id: String,
    val displayName: String,
    val actions: List<String> = emptyList()
)
