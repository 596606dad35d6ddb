package cn.velvatec.state_tree.pack

import kotlinx.serialization.Serializable

/**
 * The manifest of a state tree package (state_tree_pack.json): its id, the name shown for it, its
 * entry tree and the trees of it that new NPCs get by default.
 */
@Serializable
data class StateTreePackageManifest(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val packageId: String,
    val displayName: String = "",
    val entryTreeId: String = StateTreeIdRules.DEFAULT_ENTRY_TREE_ID,
    val defaultTreeIds: List<String> = emptyList(),
) {
    /**
     * Construction fails for a schema version outside 1..CURRENT_SCHEMA_VERSION, or for a
     * packageId that cleanPackageId would change, e.g. "My Pack" (cleaned to "my_pack").
     */
    init {
        require(schemaVersion in 1..CURRENT_SCHEMA_VERSION) { "unsupported schemaVersion $schemaVersion" }
        require(packageId.isNotBlank() && cleanPackageId(packageId) == packageId) { "invalid packageId '$packageId'" }
    }

    companion object {
        const val CURRENT_SCHEMA_VERSION = 1

        /**
         * Lower case, with every character other than a-z, 0-9, '_' and '-' turned into '_' and
         * leading or trailing '_' removed; blank input gives the default package id.
         */
        fun cleanPackageId(raw: String): String =
            raw.trim()
                .lowercase()
                .replace(Regex("[^a-z0-9_-]"), "_")
                .trim('_')
                .ifBlank { StateTreeIdRules.DEFAULT_PACKAGE_ID }
    }
}
