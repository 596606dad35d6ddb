package cn.velvatec.gas.ability

import cn.velvatec.animation_graph.variable.dictionary.AbilityDictionary

import net.minecraft.resources.ResourceLocation

object AbilityTypeManager {
    private val abilityTypes = mutableMapOf<ResourceLocation, AbilityType<*>>()
    private val reverseLookup = mutableMapOf<AbilityType<*>, ResourceLocation>()

    /**
     * 获取所有已注册的能力类型条目。
     * 返回副本映射，防止外部修改。
     */
    fun getAllAbilityTypes(): Map<ResourceLocation, AbilityType<*>> = abilityTypes.toMap()

    /**
     * 注册能力类型。支持覆盖注册。
     * 如果 id 已存在，则替换旧条目并保留其非负的 int id。
     *
     * @param id 注册键
     * @param abilityType 能力类型实例
     */
    fun register(id: ResourceLocation, abilityType: AbilityType<*>) {
        val previous = abilityTypes[id]
        // A replaced key keeps its old non-negative id; a new key gets the current map size, e.g.
        // the fourth distinct key gets 3.
        val mId = if (previous?.id != null && previous.id >= 0) previous.id else abilityTypes.size
        // Drop the reverse entry of the replaced instance so it no longer resolves to this key.
        if (previous != null) reverseLookup.remove(previous)
        abilityType.id = mId
        abilityType.registeredKey = id
        abilityTypes[id] = abilityType
        reverseLookup[abilityType] = id
        AbilityDictionary.markUpdated()
    }

    /**
     * 通过 int id 查找能力类型（按注册顺序的索引）。
     *
     * @param id 注册 id
     * @return 能力类型，或 null
     */
    fun getAbilityType(id: Int): AbilityType<*>? {
        // The int id is the position in insertion order; replacing an existing key keeps its
        // position, so the stored id still matches this index.
        return abilityTypes.values.elementAtOrNull(id)
    }

    /**
     * 通过注册键查找能力类型。
     *
     * @param id 注册键
     * @return 能力类型，或 null
     */
    fun getAbilityType(id: ResourceLocation): AbilityType<*>? = abilityTypes[id]

    /**
     * 通过能力类型实例查找注册键（反向查找）。
     * 不存在时回退到类型自身记录的注册键。
     *
     * @param abilityType 能力类型实例
     * @return 注册键，或 null
     */
    fun getKey(abilityType: AbilityType<*>): ResourceLocation? {
        // Falls back to the key stored on the type, so an instance removed from the map by a
        // replacement or by initialize still reports a key.
        return reverseLookup[abilityType] ?: abilityType.registeredKey
    }

    /**
     * 清空所有注册的 AbilityType 条目。
     */
    fun initialize() {
        // Both maps are cleared together so forward and reverse lookups stay consistent.
        abilityTypes.clear()
        reverseLookup.clear()
    }
}
