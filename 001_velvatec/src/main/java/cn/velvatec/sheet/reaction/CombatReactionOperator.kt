package cn.velvatec.sheet.reaction

/**
 * How a condition's cell is compared with the field value of a hit.
 */
enum class CombatReactionOperator(val serializedName: String) {
    EQUALS("equals");

    companion object {
        /**
         * Matches the serialized name or the enum name, trimmed and ignoring case. Null matches
         * nothing.
         */
        fun fromSerializedName(name: String?): CombatReactionOperator? =
            entries.firstOrNull { it.serializedName.equals(name?.trim(), ignoreCase = true) || it.name.equals(name?.trim(), ignoreCase = true) }
    }
}
