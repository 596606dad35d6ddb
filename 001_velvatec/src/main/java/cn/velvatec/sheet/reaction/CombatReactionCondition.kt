package cn.velvatec.sheet.reaction

/**
 * One cell of a rule: the field it tests, the type its value is read as, the operator and the
 * value. A blank value matches any field value.
 */
data class CombatReactionCondition(
    val field: String = "",
    val valueType: CombatReactionValueType = CombatReactionValueType.TEXT,
    val operator: CombatReactionOperator = CombatReactionOperator.EQUALS,
    val value: String = "",
    val note: String = "",
)
