package cn.velvatec.sheet.reaction

/**
 * A combat reaction table: typed columns naming hit fields, and rules tried from top to bottom.
 */
data class CombatReactionTableAsset(
    val id: String = "",
    val displayName: String = "",
    val columns: List<CombatReactionColumn> = emptyList(),
    val rules: List<CombatReactionRule> = emptyList(),
) {
    companion object {
        /**
         * Written into table.json. decode rejects files with a higher version.
         */
        const val SCHEMA_VERSION = 1
    }
}
