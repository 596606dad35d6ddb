/*
 * A handle that binds one source string to a container, so callers add, drop and query tags
 * without repeating the source. add registers the path before calling addOnce, so repeated adds
 * keep the count at 1. remove and clear drop this source's hold outright instead of decrementing
 * it. Queries go through namesForSource and reflect the container at call time.
 */
package cn.velvatec.tags.runtime

import cn.velvatec.tags.model.GameplayTag
import cn.velvatec.tags.registry.GameplayTagRegistry

/**
 * Tag 持有句柄。
 */
class GameplayTagScope(
    private val container: GameplayTagRuntimeContainer,
    private val source: String,
) {

    /**
     * 把完整 Tag 交给当前来源持有。
     */
    fun add(tag: GameplayTag): Boolean {
        // The tag is registered first, so the container's registry check in add accepts it.
        GameplayTagRegistry.register(tag.path)
        return container.addOnce(tag.path, source)
    }

    /**
     * 释放当前来源持有的完整 Tag。
     */
    fun remove(tag: GameplayTag): Boolean = container.removeTagSource(tag.path, source)

    /**
     * 当前来源现在持有哪些 Tag。
     */
    fun all(): Set<GameplayTag> = container.namesForSource(source).mapTo(linkedSetOf()) {
        GameplayTag(it)
    }

    /**
     * 当前来源是否持有目标 Tag。
     */
    fun has(tag: GameplayTag): Boolean = all().any { it matches tag }

    /**
     * 当前来源是否没有持有任何 Tag。
     */
    val isEmpty: Boolean get() = all().isEmpty()

    /**
     * 当前来源是否持有目标 Tag，等同于 [has]。
     */
    operator fun contains(tag: GameplayTag): Boolean = has(tag)

    /**
     * 清空当前来源持有的全部 Tag。
     */
    fun clear() {
        // The set of tags that disappeared is discarded here.
        container.removeSource(source)
    }
}
