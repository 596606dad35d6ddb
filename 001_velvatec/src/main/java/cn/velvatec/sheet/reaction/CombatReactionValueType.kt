package cn.velvatec.sheet.reaction

/**
 * How a column's cells are read: TEXT compares as text, NUMBER as a decimal number, BOOLEAN as
 * true or false.
 */
enum class CombatReactionValueType(val serializedName: String) {
    TEXT("text"),
    NUMBER("number"),
    BOOLEAN("boolean");

    companion object {
        /**
         * "number", "NUMBER" and " Number " all match. Anything else, or null, gives null.
         */
        fun fromSerializedName(name: String?): CombatReactionValueType? =
            entries.firstOrNull { it.serializedName.equals(name?.trim(), ignoreCase = true) || it.name.equals(name?.trim(), ignoreCase = true) }
    }
}
