/*
 * Collects readable error messages for a whole reaction table instead of stopping at the first.
 * Columns are checked first, and their trimmed field names are gathered into a set. The rule pass
 * then uses that set to confirm each condition names a declared column, and in the same pass
 * checks rule ids, cell values and animations. Column and row numbers in messages are 1-based.
 */
package cn.velvatec.sheet.reaction

/**
 * Checks a table before it is stored; every problem found is reported, in table order.
 */
object CombatReactionTableValidator {
    fun validate(asset: CombatReactionTableAsset): CombatReactionTableValidation {
        val errors = mutableListOf<String>()
        if (!CombatReactionTableNameRules.isValid(asset.id)) {
            errors += "反应表 ID 无效。"
        }
        val fields = mutableSetOf<String>()
        asset.columns.forEachIndexed { index, column ->
            val field = column.field.trim()
            if (field.isEmpty()) {
                errors += "第 ${index + 1} 列缺少字段名。"
            } else if (!fields.add(field)) {
                errors += "第 ${index + 1} 列字段 $field 重复。"
            }
        }
        val ruleIds = mutableSetOf<String>()
        asset.rules.forEachIndexed { index, rule ->
            val row = index + 1
            if (rule.id.isBlank()) {
                errors += "第 $row 行缺少 ID。"
            } else if (!ruleIds.add(rule.id)) {
                errors += "第 $row 行 ID ${rule.id} 重复。"
            }
            rule.conditions.forEach { condition ->
                val field = condition.field.trim()
                // Blank column names never enter the set, so a blank condition field is always
                // reported here.
                if (field !in fields) {
                    errors += "第 $row 行的条件字段 ${condition.field} 不在表头中。"
                }
                val value = condition.value.trim()
                // Blank cells are skipped, matching how the matcher treats them as wildcards. The
                // condition's own valueType decides the check, not the column's.
                if (value.isNotEmpty() && !CombatReactionTableMatcher.isValidValue(condition.valueType, value)) {
                    errors += "第 $row 行字段 $field 的值 $value 不是${typeLabel(condition.valueType)}。"
                }
            }
            if (rule.output.animationId.isBlank()) {
                errors += "第 $row 行缺少动画。"
            }
        }
        return CombatReactionTableValidation(errors)
    }

    private fun typeLabel(type: CombatReactionValueType): String = when (type) {
        CombatReactionValueType.TEXT -> "文本"
        CombatReactionValueType.NUMBER -> "数字"
        CombatReactionValueType.BOOLEAN -> "布尔值"
    }
}
