/*
 * Decides whether one event field meets a condition. The condition's field is looked up in the
 * member catalog for the named event. That lookup picks the allowed operators, the checks in
 * `error`, and whether `matches` compares values as numbers, booleans or plain text. `matches`
 * first re-runs `error`, so an invalid condition never matches.
 */
package cn.velvatec.input_mapping.asset

import cn.velvatec.action.trigger.event.DamageAttackDirection
import cn.velvatec.state_tree.event.StateTreeEventMemberCatalog

data class EventInputCondition(
    val field: String,
    val operator: EventComparison = EventComparison.EQUAL,
    val value: String = ""
) {
    /**
     * Takes the first catalog member whose port id equals `field` or whose payload keys include
     * it. If none fits, it returns null, and the condition falls back to equal/not-equal operators
     * and text comparison.
     */
    fun member(event: String) = StateTreeEventMemberCatalog.membersForEvent(event).firstOrNull { field == it.portId || field in it.payloadKeys }
    fun operators(event: String): List<EventComparison> = if (member(event)?.valueType == StateTreeEventMemberCatalog.ValueType.NUMBER) EventComparison.entries else listOf(EventComparison.EQUAL, EventComparison.NOT_EQUAL)
    /**
     * The checks run in order and the first failing one supplies the message; null means the
     * condition is valid.
     */
    fun error(event: String): String? = when {
        (field == "attack_direction" || field == "event_attack_direction") && value !in DamageAttackDirection.values -> "攻击来源方向必须是前、后、左、右之一"
        field.isBlank() || field.length > 128 || field.split('.').any(String::isBlank) || value.length > 2048 -> "事件条件字段无效或超过大小限制"
        operator !in operators(event) -> "该事件成员只支持等于或不等于"
        member(event)?.valueType == StateTreeEventMemberCatalog.ValueType.NUMBER && value.toBigDecimalOrNull() == null -> "事件条件比较值必须是有效数值"
        member(event)?.valueType == StateTreeEventMemberCatalog.ValueType.BOOLEAN && value.lowercase().toBooleanStrictOrNull() == null -> "事件条件比较值必须是 true 或 false"
        else -> null
    }
    fun matches(event: String, fields: Map<String, String>): Boolean {
        if (error(event) != null) return false
        // The value under the key `field` wins; otherwise the first payload key present in
        // `fields` is used. If neither exists, the condition does not match.
        val actual = fields[field] ?: member(event)?.payloadKeys?.firstNotNullOfOrNull { fields[it] } ?: return false
        val comparison = when (member(event)?.valueType) {
            // If either side does not parse as a number, `matches` returns false. BigDecimal
            // `compareTo` ignores scale, so "1.0" against "1" gives 0.
            StateTreeEventMemberCatalog.ValueType.NUMBER -> actual.toBigDecimalOrNull()?.compareTo(value.toBigDecimalOrNull() ?: return false) ?: return false
            // Both sides are lowercased first, so "TRUE" and "true" compare equal.
            StateTreeEventMemberCatalog.ValueType.BOOLEAN -> actual.lowercase().toBooleanStrictOrNull()?.compareTo(value.lowercase().toBooleanStrictOrNull() ?: return false) ?: return false
            else -> actual.compareTo(value)
        }
        // Only the sign-carrying comparison result reaches the operator.
        return operator.accepts(comparison)
    }
}
