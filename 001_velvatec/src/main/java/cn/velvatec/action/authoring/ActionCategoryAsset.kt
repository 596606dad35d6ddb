package cn.velvatec.action.authoring

/**
 * The action categories of a pack: each category lists the actions it groups.
 */
data class ActionCategoryAsset(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val categories: List<ActionCategoryDefinition> = emptyList(),
) {
    companion object {
        /**
         * A fresh asset gets this version unless one is passed.
         */
        const val CURRENT_SCHEMA_VERSION = 2
    }
}
