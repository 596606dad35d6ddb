/*
 * Chooses the reaction rule for a hit by testing the table's rules in list order against a map of
 * the hit's field values. Each condition is compared according to its own value type. The first
 * enabled rule whose conditions all hold wins, so earlier rows take precedence, and an enabled
 * rule with no conditions matches every hit. isValidValue lets the validator reject cells that do
 * not parse as their type.
 */
package cn.velvatec.sheet.reaction

/**
 * Finds the first enabled rule, from the top, whose every condition matches the hit's fields. A
 * blank cell matches anything; a field the hit does not carry matches only a blank cell.
 */
object CombatReactionTableMatcher {
    fun match(table: CombatReactionTableAsset, fields: Map<String, Any?>): CombatReactionRule? =
        table.rules.firstOrNull { rule -> rule.enabled && rule.conditions.all { matches(it, fields) } }

    fun matches(condition: CombatReactionCondition, fields: Map<String, Any?>): Boolean {
        val expected = condition.value.trim()
        if (expected.isEmpty()) return true
        // The condition's field name is trimmed, but map keys are looked up exactly. A null value
        // counts as absent, so it fails any non-blank cell.
        val actual = fields[condition.field.trim()] ?: return false
        val equal = when (condition.valueType) {
            CombatReactionValueType.TEXT -> actual.toString().trim() == expected
            // Compared as doubles, so a hit value of 3, 3.0 or "3.00" equals a cell of "3". If
            // either side fails to parse, the condition does not match.
            CombatReactionValueType.NUMBER -> {
                val left = number(actual)
                val right = expected.toDoubleOrNull()
                left != null && right != null && left == right
            }
            // The hit value is trimmed and lower-cased before parsing, but the cell must be
            // exactly "true" or "false". So a hit value of "TRUE" matches a cell of "true", yet a
            // cell of "TRUE" never matches.
            CombatReactionValueType.BOOLEAN -> {
                val left = boolean(actual)
                left != null && left == expected.toBooleanStrictOrNull()
            }
        }
        return when (condition.operator) {
            CombatReactionOperator.EQUALS -> equal
        }
    }

    internal fun isValidValue(type: CombatReactionValueType, value: String): Boolean = when (type) {
        CombatReactionValueType.TEXT -> true
        CombatReactionValueType.NUMBER -> value.toDoubleOrNull()?.isFinite() == true
        CombatReactionValueType.BOOLEAN -> value.toBooleanStrictOrNull() != null
    }

    private fun number(value: Any): Double? = when (value) {
        is Number -> value.toDouble()
        else -> value.toString().trim().toDoubleOrNull()
    }

    private fun boolean(value: Any): Boolean? = when (value) {
        is Boolean -> value
        else -> value.toString().trim().lowercase().toBooleanStrictOrNull()
    }
}
