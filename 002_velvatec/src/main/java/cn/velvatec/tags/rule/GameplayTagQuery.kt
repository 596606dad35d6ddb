/*
 * Tests a group of tags against three sets: every tag in all must be found, at least one from any
 * if that set is non-empty, and none from none. The exact flag changes the per-tag test from
 * GameplayTag.matches to equality of the registry-resolved paths.
 */
package cn.velvatec.tags.rule

import cn.velvatec.tags.model.GameplayTag
import cn.velvatec.tags.registry.GameplayTagRegistry

/** 标签集合查询。 */
data class GameplayTagQuery(
    val all: Set<GameplayTag> = emptySet(),
    val any: Set<GameplayTag> = emptySet(),
    val none: Set<GameplayTag> = emptySet(),
    val exact: Boolean = false,
) {
    fun matches(tags: Iterable<GameplayTag>): Boolean {
        // The input is copied to a list because it is scanned once for each query tag.
        val snapshot = tags.toList()
        if (all.any { !matchesContains(snapshot, it) }) return false
        // An empty any set adds no condition, so EMPTY matches every input, even an empty one.
        if (any.isNotEmpty() && any.none { matchesContains(snapshot, it) }) return false
        if (none.any { matchesContains(snapshot, it) }) return false
        return true
    }

    fun isEmpty(): Boolean = all.isEmpty() && any.isEmpty() && none.isEmpty()

    private fun matchesContains(snapshot: List<GameplayTag>, query: GameplayTag): Boolean =
        if (exact) snapshot.any { GameplayTagRegistry.resolve(it.path) == GameplayTagRegistry.resolve(query.path) }
        else snapshot.any { it.matches(query) }

    companion object {
        val EMPTY: GameplayTagQuery = GameplayTagQuery()
        fun allOf(vararg tags: GameplayTag): GameplayTagQuery = GameplayTagQuery(all = tags.toSet())
        fun anyOf(vararg tags: GameplayTag): GameplayTagQuery = GameplayTagQuery(any = tags.toSet())
        fun noneOf(vararg tags: GameplayTag): GameplayTagQuery = GameplayTagQuery(none = tags.toSet())
    }
}
