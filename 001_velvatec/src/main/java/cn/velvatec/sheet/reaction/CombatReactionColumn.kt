package cn.velvatec.sheet.reaction

/**
 * One column of a reaction table: the hit field it reads and how its cells are typed.
 */
data class CombatReactionColumn(
    val field: String = "",
    val valueType: CombatReactionValueType = CombatReactionValueType.TEXT,
)
