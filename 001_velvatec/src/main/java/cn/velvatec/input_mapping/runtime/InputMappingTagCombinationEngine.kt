/*
 * Keeps the set of gameplay tags currently held, with the sources holding each one, and matches
 * each recorded tag against the asset's combination rules. record resolves the tag, advances or
 * restarts every enabled rule's stored progress, and returns the best completed match, ranked by
 * priority, then by the longer input list, then by rule id. activate and deactivate maintain the
 * held set that hold-requiring rules consult, and tick discards progress that has timed out or
 * whose rule is gone or disabled. Every public method is synchronized on the instance, because
 * they all share the two maps.
 */
package cn.velvatec.input_mapping.runtime

import cn.velvatec.input_mapping.asset.InputMappingAsset
import cn.velvatec.input_mapping.asset.InputTagCombinationRule
import cn.velvatec.tags.asset.GameplayTagNameRules
import cn.velvatec.tags.registry.GameplayTagRegistry

/**
 * Runtime matcher for gameplay-tag combinations.
 */
internal class InputMappingTagCombinationEngine(
    private val asset: () -> InputMappingAsset,
) {
    /**
     * A tag key exists only while at least one source holds it, since deactivate removes the key
     * once its set empties.
     */
    private val activeSourcesByTag = linkedMapOf<String, MutableSet<String>>()
    /**
     * Partial progress per rule id; a missing entry means no inputs matched yet, and completed or
     * cancelled rules are removed.
     */
    private val progressByRule = linkedMapOf<String, Progress>()

    @Synchronized
    fun activate(rawTag: String, source: String) {
        val tag = GameplayTagRegistry.resolve(rawTag)
        // The set absorbs repeated activations from the same source, so one deactivate from that
        // source releases it.
        activeSourcesByTag.getOrPut(tag) { linkedSetOf() } += source
    }

    @Synchronized
    fun deactivate(rawTag: String, source: String) {
        val tag = GameplayTagRegistry.resolve(rawTag)
        val sources = activeSourcesByTag[tag] ?: return
        sources -= source
        // Another source still holds the tag, so no progress is touched.
        if (sources.isNotEmpty()) return

        activeSourcesByTag.remove(tag)
        // Drop progress of hold-requiring rules that had already matched the released tag.
        asset().combinations
            .asSequence()
            .filter { it.requirePreviousHeld }
            .filter { progressByRule[it.id]?.matchedIndices?.any { index -> tagsMatch(tag, it.inputTags[index]) } == true }
            .map { it.id }
            .toList()
            .forEach(progressByRule::remove)
    }

    @Synchronized
    fun record(rawTag: String, timeNanos: Long): InputTagCombinationMatch? {
        val tag = GameplayTagRegistry.resolve(rawTag)
        // Every enabled rule is evaluated, so each event updates all rules' progress, and
        // completed rules lose their progress even when they are not the one returned.
        val completed = asset().combinations
            .asSequence()
            .filter { it.enabled }
            .mapNotNull { rule -> evaluate(rule, tag, timeNanos) }
            .sortedWith(
                compareByDescending<InputTagCombinationMatch> { it.priority }
                    .thenByDescending { match ->
                        asset().combinations
                            .firstOrNull { it.id == match.ruleId }
                            ?.inputTags
                            ?.size
                            ?: 0
                    }
                    .thenBy { it.ruleId },
            )
            .toList()
        // Two completed rules of priority 5 with 2 and 3 inputs return the 3-input rule; full ties
        // fall to the alphabetically first id.
        return completed.firstOrNull()
    }

    @Synchronized
    fun tick(timeNanos: Long): Int {
        // Rules removed from the asset are absent from this map, so their progress counts as
        // expired below.
        val rulesById = asset().combinations.associateBy { it.id }
        val expired = progressByRule.entries
            .filter { (ruleId, progress) ->
                val rule = rulesById[ruleId]
                rule == null || !rule.enabled || progress.isExpired(rule, timeNanos)
            }
            .map { it.key }
        expired.forEach(progressByRule::remove)
        // The count is the number of progress entries dropped.
        return expired.size
    }

    @Synchronized
    fun clear() {
        activeSourcesByTag.clear()
        progressByRule.clear()
    }

    @Synchronized
    internal fun activeTags(): Set<String> = activeSourcesByTag.keys.toSet()

    @Synchronized
    internal fun pendingRuleCount(): Int = progressByRule.size

    private fun evaluate(
        rule: InputTagCombinationRule,
        tag: String,
        timeNanos: Long,
    ): InputTagCombinationMatch? {
        // Rules with fewer than two inputs never match and never store progress.
        if (rule.inputTags.size < 2) return null
        // A cancel tag wipes progress, and it is checked before the tag can count as an input.
        if (rule.cancelTags.any { tagsMatch(tag, it) }) {
            progressByRule.remove(rule.id)
            return null
        }

        var current = progressByRule[rule.id]
        // Expired progress is discarded, so this tag can only begin a fresh attempt.
        if (current?.isExpired(rule, timeNanos) == true) {
            current = null
            progressByRule.remove(rule.id)
        }

        val next = if (rule.ordered) {
            advanceOrdered(rule, current, tag, timeNanos)
        } else {
            advanceUnordered(rule, current, tag, timeNanos)
        } ?: return null

        // Not complete yet, so the new progress is stored until later tags finish it.
        if (next.matchedIndices.size < rule.inputTags.size) {
            progressByRule[rule.id] = next
            return null
        }

        progressByRule.remove(rule.id)
        return InputTagCombinationMatch(
            ruleId = rule.id,
            outputTag = GameplayTagRegistry.resolve(rule.outputTag),
            consumeFinalInput = rule.consumeFinalInput,
            priority = rule.priority,
        )
    }

    private fun advanceOrdered(
        rule: InputTagCombinationRule,
        current: Progress?,
        tag: String,
        timeNanos: Long,
    ): Progress? {
        val matched = current?.matchedIndices ?: emptyList()
        // Restart once an earlier input of the chain is no longer held.
        if (rule.requirePreviousHeld && matched.any { index -> !isActive(rule.inputTags[index]) }) {
            progressByRule.remove(rule.id)
            return startOrdered(rule, tag, timeNanos)
        }

        // Ordered progress always holds indices 0 to n-1, so its size is the next expected index.
        val nextIndex = matched.size
        if (nextIndex < rule.inputTags.size && tagsMatch(tag, rule.inputTags[nextIndex])) {
            return Progress(
                matchedIndices = matched + nextIndex,
                startedAtNanos = current?.startedAtNanos ?: timeNanos,
                lastMatchedAtNanos = timeNanos,
            )
        }

        // A tag that matches the first input restarts the chain: progress [0,1] on chain A,B,C
        // receiving A becomes [0]. Any other tag leaves progress unchanged.
        return startOrdered(rule, tag, timeNanos) ?: current
    }

    private fun startOrdered(
        rule: InputTagCombinationRule,
        tag: String,
        timeNanos: Long,
    ): Progress? = if (tagsMatch(tag, rule.inputTags.first())) {
        Progress(listOf(0), startedAtNanos = timeNanos, lastMatchedAtNanos = timeNanos)
    } else {
        null
    }

    private fun advanceUnordered(
        rule: InputTagCombinationRule,
        current: Progress?,
        tag: String,
        timeNanos: Long,
    ): Progress? {
        val matched = current?.matchedIndices ?: emptyList()
        // Once any matched input is released, the attempt restarts from this tag alone.
        if (rule.requirePreviousHeld && matched.any { index -> !isActive(rule.inputTags[index]) }) {
            return startUnordered(rule, tag, timeNanos)
        }

        // Takes the lowest unmatched slot this tag fits, so the same tag can fill a later slot if
        // an earlier one is already taken.
        val nextIndex = rule.inputTags.indices.firstOrNull { index ->
            index !in matched && tagsMatch(tag, rule.inputTags[index])
        }
        if (nextIndex != null) {
            return Progress(
                matchedIndices = matched + nextIndex,
                startedAtNanos = current?.startedAtNanos ?: timeNanos,
                lastMatchedAtNanos = timeNanos,
            )
        }

        return startUnordered(rule, tag, timeNanos) ?: current
    }

    private fun startUnordered(
        rule: InputTagCombinationRule,
        tag: String,
        timeNanos: Long,
    ): Progress? {
        val firstIndex = rule.inputTags.indexOfFirst { tagsMatch(tag, it) }
        if (firstIndex < 0) return null
        return Progress(listOf(firstIndex), startedAtNanos = timeNanos, lastMatchedAtNanos = timeNanos)
    }

    private fun Progress.isExpired(rule: InputTagCombinationRule, timeNanos: Long): Boolean {
        // A non-positive interval turns expiry off.
        if (rule.maxIntervalSeconds <= 0.0) return false
        // Ordered chains limit the gap between steps, while unordered sets limit the whole window
        // from the first input.
        val origin = if (rule.ordered) lastMatchedAtNanos else startedAtNanos
        // With 0.25 s, the limit is 250,000,000 ns, and progress expires only when strictly more
        // time has passed.
        return timeNanos - origin > (rule.maxIntervalSeconds * NANOS_PER_SECOND).toLong()
    }

    private fun isActive(rawTag: String): Boolean {
        val expected = GameplayTagRegistry.resolve(rawTag)
        return activeSourcesByTag.keys.any { active -> tagsMatch(active, expected) }
    }

    /**
     * Both names are resolved first, and exact = false hands the choice of non-exact matching to
     * GameplayTagNameRules.
     */
    private fun tagsMatch(actual: String, expected: String): Boolean =
        GameplayTagNameRules.matches(
            GameplayTagRegistry.resolve(actual),
            GameplayTagRegistry.resolve(expected),
            exact = false,
        )

    /**
     * matchedIndices index into the rule's inputTags, and the timestamps feed isExpired.
     */
    private data class Progress(
        val matchedIndices: List<Int>,
        val startedAtNanos: Long,
        val lastMatchedAtNanos: Long,
    )

    private companion object {
        const val NANOS_PER_SECOND = 1_000_000_000.0
    }
}
