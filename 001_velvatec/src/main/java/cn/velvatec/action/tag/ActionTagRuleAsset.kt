/*
 * Holds an action's execution tag rules plus named condition sections, with normalization before
 * storage and case-insensitive section lookup.
 */
package cn.velvatec.action.tag

import cn.velvatec.tags.rule.GameplayExecutionTagRules
import cn.velvatec.tags.rule.GameplayTagCondition
import java.util.Locale

data class ActionTagRuleAsset(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val execution: GameplayExecutionTagRules = GameplayExecutionTagRules(),
    val sections: Map<String, GameplayTagCondition> = emptyMap(),
) {
    /**
     * Forces the current schema, trims names, drops blank names and empty conditions, and sorts
     * case-insensitively; e.g. {" b": X, "A": Y, "": Z} becomes {"A", "b"}. Names equal after
     * trimming keep the last entry.
     */
    fun normalized(): ActionTagRuleAsset =
        copy(
            schemaVersion = CURRENT_SCHEMA_VERSION,
            execution = execution.normalized(),
            sections = sections.entries.asSequence()
                .map { it.key.trim() to it.value.normalized() }
                .filter { (name, condition) -> name.isNotEmpty() && !condition.isEmpty() }
                .sortedBy { it.first.lowercase(Locale.ROOT) }
                .associate { it },
        )

    /**
     * Returns the first entry whose key matches the trimmed name ignoring case; a missing section
     * gives an empty condition, not null.
     */
    fun section(name: String): GameplayTagCondition =
        sections.entries.firstOrNull { it.key.equals(name.trim(), ignoreCase = true) }?.value
            ?: GameplayTagCondition()

    fun isEmpty(): Boolean = execution.isEmpty && sections.isEmpty()

    /**
     * Gathers tags from every execution list and every section; ActionTagReferenceIndex uses this
     * to find actions that use a tag.
     */
    fun referencedTags(): Set<String> =
        buildSet {
            addAll(execution.identityTags)
            addAll(execution.activation.all)
            addAll(execution.activation.any)
            addAll(execution.activation.none)
            addAll(execution.grantedWhileActive)
            addAll(execution.blockedExecutionTags)
            addAll(execution.cancelledExecutionTags)
            addAll(execution.interruptibleByTags)
            sections.values.forEach { condition ->
                addAll(condition.all)
                addAll(condition.any)
                addAll(condition.none)
            }
        }

    companion object {
        const val CURRENT_SCHEMA_VERSION = 1
    }
}
