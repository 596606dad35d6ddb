/*
 * States all, any and none requirements as tag-name strings. Each matches call builds these into a
 * GameplayTagQuery and checks it against the runtime container.
 */
package cn.velvatec.tags.rule

import cn.velvatec.tags.model.GameplayTag
import cn.velvatec.tags.runtime.GameplayTagRuntimeContainer

data class GameplayTagCondition(
    val all: Set<String> = emptySet(),
    val any: Set<String> = emptySet(),
    val none: Set<String> = emptySet(),
) {
    fun matches(container: GameplayTagRuntimeContainer): Boolean = container.matches(
        GameplayTagQuery(
            all = all.mapTo(linkedSetOf(), ::GameplayTag),
            any = any.mapTo(linkedSetOf(), ::GameplayTag),
            none = none.mapTo(linkedSetOf(), ::GameplayTag),
        ),
    )

    /**
     * Applies normalizeTags to each set on its own and returns a copy, leaving this instance
     * unchanged.
     */
    fun normalized(): GameplayTagCondition = copy(
        all = all.normalizeTags(),
        any = any.normalizeTags(),
        none = none.normalizeTags(),
    )

    fun isEmpty(): Boolean = all.isEmpty() && any.isEmpty() && none.isEmpty()
}
