/*
 * Describes a rule that maps a named event, filtered by field conditions, to an output event tag.
 * normalized() canonicalizes the event name, cleans the tag and trims the conditions. errors()
 * validates the binding against the state tree event catalog. At runtime, matches() requires the
 * binding to be enabled, the event to match and every condition to hold.
 */
package cn.velvatec.input_mapping.asset

import cn.velvatec.state_tree.authoring.StateTreeEventCatalog
import cn.velvatec.state_tree.event.StateTreeEventAliases
import cn.velvatec.tags.asset.GameplayTagNameRules

import java.util.UUID

data class EventInputBinding(
    val id: String = UUID.randomUUID().toString(),
    val enabled: Boolean = false,
    val event: String = "entity.damaged",
    val outputTag: String = "",
    val conditions: List<EventInputCondition> = emptyList()
) {
    /**
     * Builds one condition per map entry, using only the field and value.
     */
    constructor(
        id: String = UUID.randomUUID().toString(),
        enabled: Boolean = false,
        event: String = "entity.damaged",
        outputTag: String = "",
        conditions: Map<String, String>
    ) : this(
        id = id,
        enabled = enabled,
        event = event,
        outputTag = outputTag,
        conditions = conditions.map { (field, value) ->
            EventInputCondition(
                field = field,
                value = value
            )
        }
    )

    fun normalized(): EventInputBinding = copy(
        event = StateTreeEventAliases.canonicalName(event),
        outputTag = GameplayTagNameRules.clean(outputTag),
        conditions = conditions.map { condition ->
            condition.copy(
                field = condition.field.trim(),
                value = condition.value.trim()
            )
        }
    )

    /**
     * Uses isEnabled with a one-element set, so alias handling stays in StateTreeEventAliases.
     */
    fun matchesEvent(name: String): Boolean =
        StateTreeEventAliases.isEnabled(name, setOf(event))

    /**
     * A binding with no conditions matches on enabled and event name alone, because all() is true
     * on an empty list.
     */
    fun matches(name: String, fields: Map<String, String>): Boolean =
        enabled && matchesEvent(name) && conditions.all { it.matches(name, fields) }

    fun errors(): List<String> = buildList {
        if (!supportedEvent(event)) {
            add("请选择状态树事件目录中的事件")
        }
        if (!isEventInputTag(outputTag)) {
            add("事件映射必须输出 event.xxx 标签")
        }
        // Only the count is checked here; each condition is then validated against this binding's
        // event.
        if (conditions.size > 16) {
            add("事件条件不能超过 16 条")
        }
        conditions.forEach { condition ->
            condition.error(event)?.let { add(it) }
        }
    }

    companion object {
        /**
         * Asks the catalog for suggestions with an empty query and the largest possible limit.
         */
        fun sources(): List<StateTreeEventCatalog.EventHint> =
            StateTreeEventCatalog.suggestions("", Int.MAX_VALUE)

        /**
         * Canonical names longer than 64 characters are rejected. Otherwise, an exact catalog
         * event accepts the name. Failing that, the derived input key device path, or the name
         * itself when none is derived, is looked up among the suggestions.
         */
        fun supportedEvent(name: String): Boolean {
            val canonicalName = StateTreeEventAliases.canonicalName(name)
            if (canonicalName.length > 64) return false
            if (StateTreeEventCatalog.events.any { it.name == canonicalName }) return true
            val inputPath = StateTreeEventAliases.inputKeyDevicePath(canonicalName) ?: canonicalName
            return sources().any { it.name == inputPath }
        }
    }
}

/**
 * 判断标签是否为 event.xxx 形式的合法事件输入标签。
 */
fun isEventInputTag(tag: String): Boolean =
    tag.substringBefore('.').equals("event", ignoreCase = true) &&
        tag.contains('.') &&
        GameplayTagNameRules.isValid(tag)
