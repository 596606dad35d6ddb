/*
 * Exposes the ability type ids as a sorted, duplicate-free string list, built lazily from
 * `AbilityTypeManager`. Reading `entries` rebuilds the list when it is empty and the manager has
 * types. Both `refresh` and `markUpdated` notify `DictionaryRegistry` under this id.
 */
package cn.velvatec.animation_graph.variable.dictionary

import cn.velvatec.gas.ability.AbilityTypeManager

/**
 * Ability 字典
 *
 * 通过 [AbilityTypeManager.allAbilityTypes] 索引，
 * 并支持手动 [markUpdated] 清空缓存。
 */
object AbilityDictionary : PropertyDictionary{

    override val id = "AbilityDictionary"

    @Volatile
    private var cachedEntries: List<String> = emptyList()

    override val entries: List<String>
        get()
        {
            // An empty cache doubles as the "not built" marker. While the manager has no types,
            // each read returns empty without rebuilding.
            if (cachedEntries.isEmpty() && AbilityTypeManager.allAbilityTypes.isNotEmpty())
                refresh()
            return cachedEntries
        }

    override fun refresh()
    {
        cachedEntries = AbilityTypeManager.allAbilityTypes.keys
                .map { it.toString() }
                .distinct()
                .sorted()
        DictionaryRegistry.notifyUpdated(id)
    }

    /** 清空缓存并通知更新，下次读取时重新构建 */
    fun markUpdated()
    {
        // The next read of `entries` rebuilds the list from the manager.
        cachedEntries = emptyList()
        DictionaryRegistry.notifyUpdated(id)
    }
}
