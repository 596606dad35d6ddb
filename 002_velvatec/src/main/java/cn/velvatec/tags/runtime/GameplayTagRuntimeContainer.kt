/*
 * Keeps a reference-counted record of which sources hold which tags, keyed by the tag name as
 * first stored. Every lookup compares names after GameplayTagRegistry.resolve, so a stored key and
 * a requested name that resolve alike count as one tag. add and addOnce raise a source's count,
 * remove lowers it by one, and removeTagSource and removeSource drop a source's count outright; a
 * tag entry goes away once no source is left. Listeners get a GameplayTagChange when a tag first
 * appears through add and when its last holder goes. Every public method except listen is
 * synchronized on the container.
 */
package cn.velvatec.tags.runtime

import cn.velvatec.tags.asset.GameplayTagNameRules
import cn.velvatec.tags.model.GameplayTag
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tags.rule.GameplayTagQuery
import com.mojang.logging.LogUtils
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 实体或全局 Tag 容器内部保存。
 *
 * 内部用 source -> reference count 记录持有：
 * 多个来源可能同时给同一个 Tag 加引用。
 * 只有所有来源都消失，Tag 才会真正消失。
 */
class GameplayTagRuntimeContainer {
    /**
     * Maps the stored tag name to a source -> count map. Each inner map is non-empty and each
     * count is at least 1, because every removal path deletes a source at zero and deletes a tag
     * entry once its map is empty.
     */
    private val sourcesByTag = linkedMapOf<String, LinkedHashMap<String, Int>>()
    /**
     * Copy-on-write, so notify iterates a snapshot and a listener may close its own subscription
     * while being called.
     */
    private val listeners = CopyOnWriteArrayList<(GameplayTagChange) -> Unit>()

    /**
     * 只在 source 对该 Tag 没有引用时添加。
     */
    @Synchronized
    fun addOnce(name: String, source: String): Boolean {
        // If the source already holds the tag under any key that resolves the same, this returns
        // false without counting again. For example, a source that holds the tag once gets false
        // and its count stays at 1.
        if (count(name, source) > 0) return false
        return add(name, source)
    }

    /**
     * 查询某个来源对完整 Tag 名的引用计数。
     */
    @Synchronized
    fun count(name: String, source: String): Int {
        // Several stored keys can resolve to the same name, so their counts for this source are
        // summed. For example, keys A and B both resolve to X, and the source has 1 under each, so
        // the result is 2.
        val requested = GameplayTagRegistry.resolve(name)
        // Surrounding whitespace is trimmed, so " buff " and "buff" are the same source, and a
        // blank source falls back to DEFAULT_SOURCE.
        val cleanSource = source.trim().ifBlank { DEFAULT_SOURCE }
        return sourcesByTag
            .filterKeys { GameplayTagRegistry.resolve(it) == requested }
            .values
            .sumOf { it[cleanSource] ?: 0 }
    }

    /**
     * 查询某个来源当前持有的全部完整 Tag 名。
     */
    @Synchronized
    fun namesForSource(source: String): Set<String> {
        val cleanSource = source.trim().ifBlank { DEFAULT_SOURCE }
        val destination = LinkedHashSet<String>()
        // Names come back resolved, so keys that resolve alike collapse into one entry in the set.
        sourcesByTag
            .filterValues { cleanSource in it }
            .keys
            .forEach { destination += GameplayTagRegistry.resolve(it) }
        return destination
    }

    /**
     * 添加一个来源的 Tag 引用。
     *
     * 同一个 source 重复添加同一个 Tag 时会增加引用计数。
     */
    @Synchronized
    fun add(name: String, source: String): Boolean {
        val resolved = GameplayTagRegistry.resolve(name)
        val cleanSource = source.trim().ifBlank { DEFAULT_SOURCE }
        if (!GameplayTagNameRules.isValid(resolved)) {
            // 名字无效时不抛异常：记录警告并拒绝添加。
            logger.warn("[GameplayTagRuntime] event=add_rejected tag={} source={} reason=invalid_name", name, cleanSource)
            return false
        }
        if (!GameplayTagRegistry.contains(resolved)) {
            logger.warn("[GameplayTagRuntime] event=add_rejected tag={} source={} reason=not_registered", resolved, cleanSource)
            return false
        }
        // This is checked before the count is stored, so it is true only when no stored key
        // matched yet. It decides whether listeners hear of a newly active tag.
        val first = !has(resolved, exact = true)
        val sources = sourcesByTag.getOrPut(resolved) { linkedMapOf() }
        // Each call adds 1. Two adds from one source give a count of 2, which needs two remove
        // calls to clear.
        sources[cleanSource] = (sources[cleanSource] ?: 0) + 1
        if (first) {
            // The source keys are copied, so later changes to the map do not show through the
            // event. Listeners run while this thread holds the container lock.
            notify(GameplayTagChange(resolved, active = true, sources = sources.keys.toSet()))
            logger.info("[GameplayTagRuntime] event=add tag={} source={} sources={}", resolved, cleanSource, sources.keys.joinToString(","))
        }
        return true
    }

    /**
     * 移除一个来源的一次引用。
     *
     * 只移除当前来源的计数。
     */
    @Synchronized
    fun remove(name: String, source: String): Boolean {
        // Only this method passes the name through GameplayTagNameRules.clean before resolving it.
        val cleanName = GameplayTagNameRules.clean(name)
        val resolved = GameplayTagRegistry.resolve(cleanName)
        val cleanSource = source.trim().ifBlank { DEFAULT_SOURCE }
        // Only the first matching key that this source holds is decremented, even if other keys
        // resolving the same also hold it.
        val storedName = sourcesByTag.keys.firstOrNull {
            GameplayTagRegistry.resolve(it) == resolved && cleanSource in sourcesByTag.getValue(it)
        } ?: return false
        val sources = sourcesByTag.getValue(storedName)
        val count = sources[cleanSource] ?: return false
        // A count above 1 is only lowered, and no event or log is produced.
        if (count > 1) {
            sources[cleanSource] = count - 1
            return true
        }
        sources.remove(cleanSource)
        if (sources.isEmpty()) {
            sourcesByTag.remove(storedName)
            // The inactive event is sent only if no other stored key still matches the resolved
            // name.
            if (!has(resolved, exact = true)) notify(GameplayTagChange(resolved, false, emptySet()))
            logger.info("[GameplayTagRuntime] event=remove tag={} source={} remaining_sources=0", storedName, cleanSource)
        }
        return true
    }

    /**
     * 只移除目标完整 Tag 下某个来源的持有状态。
     *
     * 与 [remove] 的区别：
     * - [remove] 是减少一次引用。
     * - 这个方法直接删除该来源在此 Tag 下的计数。
     */
    @Synchronized
    fun removeTagSource(name: String, source: String): Boolean {
        val resolved = GameplayTagRegistry.resolve(name)
        val cleanSource = source.trim().ifBlank { DEFAULT_SOURCE }
        var removed = false
        // An explicit iterator lets entries be removed during the walk without a
        // ConcurrentModificationException.
        val entries = sourcesByTag.entries.iterator()
        while (entries.hasNext()) {
            val entry = entries.next()
            if (GameplayTagRegistry.resolve(entry.key) != resolved) continue
            // The whole count goes in one step. A count of 3 is gone after one call, and this
            // covers every key that resolves the same.
            if (entry.value.remove(cleanSource) != null) removed = true
            if (entry.value.isEmpty()) entries.remove()
        }
        if (removed && !has(resolved, exact = true)) {
            notify(GameplayTagChange(resolved, active = false, sources = emptySet()))
        }
        return removed
    }

    /**
     * 移除某个来源持有的所有 Tag。
     *
     * Scope.clear() 时使用。
     */
    @Synchronized
    fun removeSource(source: String): Set<String> {
        val cleanSource = source.trim().ifBlank { DEFAULT_SOURCE }
        val removed = linkedSetOf<String>()
        // Iterates a copy of the keys because entries are removed from the map inside the loop.
        sourcesByTag.keys.toList().forEach { name ->
            val sources = sourcesByTag[name] ?: return@forEach
            // Tags that other sources still hold lose only this source and are not in the returned
            // set.
            if (sources.remove(cleanSource) != null && sources.isEmpty()) {
                sourcesByTag.remove(name)
                val resolved = GameplayTagRegistry.resolve(name)
                if (!has(resolved, exact = true)) {
                    removed += resolved
                    notify(GameplayTagChange(resolved, active = false, sources = emptySet()))
                }
            }
        }
        return removed
    }

    /**
     * 容器是否包含 Tag。
     *
     * exact=false 时，只查父 Tag 也会匹配已创建的同名子 Tag。
     */
    @Synchronized
    fun has(name: String, exact: Boolean = false): Boolean {
        val requested = GameplayTagRegistry.resolve(name)
        return sourcesByTag.keys.any {
            GameplayTagNameRules.matches(GameplayTagRegistry.resolve(it), requested, exact)
        }
    }

    /**
     * 检查当前 Tag 集合是否满足查询。
     *
     * 查询里的 Tag 名也先归一化。
     */
    @Synchronized
    fun matches(query: GameplayTagQuery): Boolean {
        // The query is rebuilt with resolved paths so that it and all() compare names in the same
        // resolved form.
        val canonical = GameplayTagQuery(
            all = query.all.mapTo(linkedSetOf()) { GameplayTag(GameplayTagRegistry.resolve(it.path)) },
            any = query.any.mapTo(linkedSetOf()) { GameplayTag(GameplayTagRegistry.resolve(it.path)) },
            none = query.none.mapTo(linkedSetOf()) { GameplayTag(GameplayTagRegistry.resolve(it.path)) },
            exact = query.exact
        )
        return canonical.matches(all())
    }

    /**
     * 读取当前容器中全部 Tag 名，并统一映射成当前名字。
     */
    @Synchronized
    fun allNames(): Set<String> = sourcesByTag.keys.mapTo(linkedSetOf()) { GameplayTagRegistry.resolve(it) }

    /**
     * 读取当前容器中全部 Tag。
     */
    @Synchronized
    fun all(): Set<GameplayTag> = allNames().mapTo(linkedSetOf()) { GameplayTag(it) }

    /**
     * 读取完整 Tag 的持有来源。
     */
    @Synchronized
    fun sources(name: String): Set<String> {
        val requested = GameplayTagRegistry.resolve(name)
        return sourcesByTag
            .asSequence()
            .filter { GameplayTagRegistry.resolve(it.key) == requested }
            .flatMap { it.value.keys.asSequence() }
            .toCollection(linkedSetOf())
    }

    /**
     * A listener added twice is called twice. Closing the handle removes one occurrence.
     */
    fun listen(listener: (GameplayTagChange) -> Unit): AutoCloseable {
        listeners += listener
        return AutoCloseable { listeners -= listener }
    }

    private fun notify(change: GameplayTagChange) {
        listeners.forEach { listener ->
            runCatching { listener(change) }
        }
    }

    companion object {
        private val logger = LogUtils.getLogger()
        private const val DEFAULT_SOURCE = "default"
    }
}
