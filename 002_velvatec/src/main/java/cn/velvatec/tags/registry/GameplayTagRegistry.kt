/*
 * Keeps the set of gameplay tag names by merging tags declared from code with tag assets read from
 * every local pack, and resolves old names through migration redirects. The volatile `current`
 * snapshot holds only the pack-derived part: tags, accepted redirects, warnings and errors.
 * `codeTags` holds the code-declared part, and `snapshot()` combines the two on each call.
 * `reloadFromLocalPacks` rebuilds `current`, pushes the asset names into `GameplayTagDictionary`,
 * then notifies listeners with the combined snapshot. `register` and the reload are synchronized
 * on this object, while readers work lock-free on the volatile field and the concurrent set.
 */
package cn.velvatec.tags.registry

import cn.velvatec.animation_graph.variable.dictionary.GameplayTagDictionary
import cn.velvatec.tags.asset.GameplayTagAssetValidator
import cn.velvatec.tags.asset.GameplayTagDefinition
import cn.velvatec.tags.asset.GameplayTagNameRules
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.tag.GameplayTagAssetStorage
import com.mojang.logging.LogUtils
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 标签注册表：合并代码声明标签与本地包中的标签资产。
 */
object GameplayTagRegistry {
    private val logger = LogUtils.getLogger()

    /**
     * Copy-on-write list, so a listener can subscribe or close its handle while a reload is
     * iterating the list.
     */
    private val listeners = CopyOnWriteArrayList<(GameplayTagRegistrySnapshot) -> Unit>()
    private val validator = GameplayTagAssetValidator()

    /**
     * Replaced as a whole and never mutated, so a reader sees either the old or the new reload
     * result, never a mix.
     */
    @Volatile
    private var current = GameplayTagRegistrySnapshot()

    /**
     * Holds names after redirect resolution; a concurrent set because `snapshot`, `contains` and
     * reload iterate it without taking the lock.
     */
    private val codeTags = ConcurrentHashMap.newKeySet<String>()

    /**
     * 逻辑：登记代码声明标签，并立即同步进字典与当前注册表。
     * @param path 标签路径。
     */
    @JvmStatic
    @Synchronized
    fun register(path: String) {
        // An old name is resolved first, so registering it stores its current migration target
        // instead.
        val name = resolve(path)
        require(GameplayTagNameRules.isValid(name)) { "Invalid gameplay tag: $path" }
        // Makes repeated registration a no-op, before the case check runs.
        if (codeTags.contains(name)) return

        // Rejects "A.b" when "a.b" already exists among asset or code tags; an exact match with an
        // asset tag passes, because only a different spelling fails.
        val assets = current.tags.keys + codeTags
        require(assets.none { it.equals(name, ignoreCase = true) && it != name }) {
            "Gameplay tag differs only in case: $path"
        }

        if (codeTags.add(name)) {
            GameplayTagDictionary.registerTag(name)
        }
    }

    /**
     * 逻辑：批量登记代码声明标签。
     * @param paths 标签路径集合。
     */
    @JvmStatic
    fun registerAll(paths: Collection<String>) {
        paths.forEach(::register)
    }

    /**
     * 逻辑：合并热重载资产快照与代码声明快照。
     * @return 当前最终注册表快照。
     */
    @JvmStatic
    fun snapshot(): GameplayTagRegistrySnapshot {
        val assets = current
        // Each name is resolved again because a reload may have added redirects since it was
        // registered; code-only entries carry no sources.
        val declared = codeTags.associate { name ->
            val cleaned = resolve(name)
            cleaned to RegisteredGameplayTag(GameplayTagDefinition(cleaned), emptySet())
        }
        // In a map sum the right operand wins, so an asset tag of the same name replaces the code
        // entry and brings its sources.
        return assets.copy(tags = declared + assets.tags)
    }

    /**
     * 逻辑：返回纯代码声明标签集合。
     * @return 代码标签名集合。
     */
    @JvmStatic
    fun codeDeclaredNames(): Set<String> = codeTags.toSet()

    /**
     * 逻辑：返回按名称排序的全部标签。
     * @return 全部标签列表。
     */
    @JvmStatic
    fun all(): List<RegisteredGameplayTag> {
        return snapshot().tags.values.sortedBy { it.definition.name }
    }

    /**
     * 逻辑：返回指定包可见的标签（含无来源的代码声明标签）。
     * @param pack 包 ID。
     * @return 按名称排序的标签列表。
     */
    fun inPack(pack: String): List<RegisteredGameplayTag> {
        // An empty source set marks a code-only tag, which counts as visible in every pack.
        return all().filter { it.sources.isEmpty() || it.sources.any { source -> source.packId == pack } }
    }

    /**
     * 逻辑：判断服内包标签可见集合是否包含指定名称。
     * @param pack 包 ID。
     * @param name 标签名。
     * @return 包内命中返回 true。
     */
    fun containsInPack(pack: String, name: String): Boolean {
        // The name is only cleaned here, not resolved through redirects as in `contains`.
        val cleaned = GameplayTagNameRules.clean(name)
        return inPack(pack).any { it.definition.name == cleaned }
    }

    /**
     * 逻辑：判断合并注册表中是否包含指定标签。
     * @param name 标签名称。
     * @return 已注册时返回 `true`。
     */
    @JvmStatic
    fun contains(name: String): Boolean {
        val resolved = resolve(name)
        return current.tags.containsKey(resolved) || codeTags.any { resolve(it) == resolved }
    }

    /**
     * 逻辑：在测试中清空代码声明标签并替换当前注册表快照。
     * @param names 新标签名称集合。
     * @param redirects 旧名称到新名称的迁移映射。
     */
    internal fun replaceForTests(names: Set<String>, redirects: Map<String, String> = emptyMap()) {
        // Test tags get a "test" source, so they behave as asset tags, and the redirects are
        // stored without the reload's cycle or target checks.
        codeTags.clear()
        current = GameplayTagRegistrySnapshot(
            names.associate { name ->
                val cleaned = GameplayTagNameRules.clean(name)
                cleaned to RegisteredGameplayTag(
                    GameplayTagDefinition(cleaned),
                    setOf(GameplayTagSource("test", "test")),
                )
            },
            redirects,
        )
        GameplayTagDictionary.replaceLocalAssetTags(current.tags.keys)
    }

    /**
     * 逻辑：把有效迁移链展开成最终标签名。
     * @param name 原始标签名称。
     * @return 解析后的标签名称；迁移链存在环时退回原始名称。
     */
    @JvmStatic
    fun resolve(name: String): String {
        var cleaned = GameplayTagNameRules.clean(name)
        // A cycle such as a→b, b→a revisits a, `add` fails and the loop ends with the cleaned
        // original.
        val visited = LinkedHashSet<String>()
        while (visited.add(cleaned)) {
            cleaned = current.redirects[cleaned] ?: return cleaned
        }
        return GameplayTagNameRules.clean(name)
    }

    /**
     * 逻辑：订阅注册表更新事件。
     * @param listener 快照监听器。
     * @return 关闭监听器的句柄。
     */
    fun listen(listener: (GameplayTagRegistrySnapshot) -> Unit): AutoCloseable {
        listeners.add(listener)
        // Closing removes this exact lambda instance.
        return AutoCloseable { listeners.remove(listener) }
    }

    /**
     * 逻辑：从全部本地包重新读取标签资产，校验并合并标签与迁移，然后通知监听器。
     * @return 合并代码声明标签后的最终快照。
     */
    @Synchronized
    @JvmStatic
    fun reloadFromLocalPacks(): GameplayTagRegistrySnapshot {
        val merged = linkedMapOf<String, MutableRegisteredTag>()
        // Seeded with code tags as lowercase→spelling, so a pack tag that differs from a code tag
        // only in case is rejected.
        val foldedNames = codeTags.associateBy { it.lowercase(Locale.ROOT) }.toMutableMap()
        val redirects = linkedMapOf<String, String>()
        val conflictingRedirects = linkedSetOf<String>()
        val warnings = mutableListOf<String>()
        val errors = mutableListOf<String>()

        // Pack order decides which definition and which redirect count as first.
        for (pack in LocalPackIndex.listPacks()) {
            val storage = GameplayTagAssetStorage(pack.id)
            for (libraryId in storage.listOfficialIds()) {
                // A failed read is recorded as an error and the library is skipped; an invalid
                // asset adds warnings and errors but none of its tags or redirects.
                val asset = storage.readOfficial(libraryId)
                    .onFailure { errors += "标签文件读取失败：${pack.id}/$libraryId：${it.message.orEmpty()}" }
                    .getOrNull() ?: continue
                val validation = validator.validate(asset)
                warnings += validation.warnings.map { "${pack.id}/$libraryId：$it" }
                if (!validation.valid) {
                    errors += validation.errors.map { "${pack.id}/$libraryId：$it" }
                    continue
                }

                val source = GameplayTagSource(pack.id, libraryId)
                for (definition in asset.tags) {
                    val name = GameplayTagNameRules.clean(definition.name)
                    val folded = name.lowercase(Locale.ROOT)
                    val previousCase = foldedNames.putIfAbsent(folded, name)
                    if (previousCase != null && previousCase != name) {
                        errors += "标签不能只靠大小写区分：$previousCase / $name"
                        continue
                    }
                    // The first definition is kept and a differing later one only warns, but every
                    // library that defines the name is added as a source.
                    val entry = merged.getOrPut(name) { MutableRegisteredTag(definition.copy(name = name)) }
                    if (entry.definition != definition.copy(name = name)) {
                        warnings += "同名标签说明不同，使用最先加载的定义：$name"
                    }
                    entry.sources += source
                }

                for (redirect in asset.redirects) {
                    val from = GameplayTagNameRules.clean(redirect.from)
                    val to = GameplayTagNameRules.clean(redirect.to)
                    // The same pair repeated is fine; a source with two different targets is
                    // dropped entirely below, not resolved by first-wins.
                    val previous = redirects.putIfAbsent(from, to)
                    if (previous != null && previous != to) {
                        errors += "标签迁移冲突：$from -> $previous / $to"
                        conflictingRedirects += from
                    }
                }
            }
        }

        val usableRedirects = redirects.filterKeys { it !in conflictingRedirects }
        val acceptedRedirects = linkedMapOf<String, String>()
        // Example: x→y and y→z with only z defined: y walks to z, which is defined, so x→y is
        // kept, and `resolve("x")` later follows both hops to z.
        for ((from, to) in usableRedirects) {
            val resolved = resolveRedirect(to, usableRedirects)
            val activeSource = from.takeIf(merged::containsKey)
            when {
                resolved == null -> errors += "标签迁移形成循环：$from"
                !merged.containsKey(resolved) -> warnings += "标签迁移目标尚未定义：$from -> $resolved"
                // A redirect whose source is still defined as a tag is held back, so it never
                // hides a live tag.
                activeSource != null -> warnings += "标签迁移来源仍有活动定义，暂不启用：$activeSource"
                else -> acceptedRedirects[from] = to
            }
        }

        val mergedTags = merged.mapValues { (_, value) ->
            RegisteredGameplayTag(value.definition, value.sources.toSet())
        }
        val next = GameplayTagRegistrySnapshot(mergedTags, acceptedRedirects, warnings.distinct(), errors.distinct())
        // Set before the dictionary update and notification, so listeners calling `contains` or
        // `resolve` already see the new state.
        current = next
        GameplayTagDictionary.replaceLocalAssetTags(next.tags.keys)
        val combined = snapshot()
        // `runCatching` discards listener exceptions, so one failing listener neither stops the
        // others nor the reload.
        listeners.forEach { listener -> runCatching { listener(combined) } }
        // These counts cover only the pack-derived part, not code tags.
        logger.info(
            "[GameplayTag] operation=registry_reload tags={} redirects={} warnings={} errors={}",
            next.tags.size,
            next.redirects.size,
            next.warnings.size,
            next.errors.size,
        )
        next.warnings.forEach { logger.warn("[GameplayTag] operation=registry_warning reason={}", it) }
        next.errors.forEach { logger.warn("[GameplayTag] operation=registry_error reason={}", it) }
        return combined
    }

    /**
     * 逻辑：沿迁移映射走到终点。
     * @return 最终标签名；迁移链存在环时返回 null。
     */
    private fun resolveRedirect(start: String, redirects: Map<String, String>): String? {
        var current = start
        val seen = linkedSetOf<String>()
        // Returns the first name that has no redirect, or null on a cycle, whereas `resolve` falls
        // back to the original name.
        while (seen.add(current)) {
            current = redirects[current] ?: return current
        }
        return null
    }

    /**
     * Linked set keeps sources in load order and ignores the same pack and library added twice.
     */
    private data class MutableRegisteredTag(
        val definition: GameplayTagDefinition,
        val sources: MutableSet<GameplayTagSource> = linkedSetOf(),
    )
}
