/*
 * Keeps a synchronized registry of ability type descriptors keyed by ResourceLocation, with a
 * reverse map from descriptor to key and a counter that hands out numeric ids. Every mutation
 * writes the id and key back onto the descriptor and then calls AbilityDictionary.markUpdated().
 */
package cn.velvatec.gas.ability

import cn.velvatec.animation_graph.variable.dictionary.AbilityDictionary
import net.minecraft.resources.ResourceLocation

internal object AbilityTypeManager {

    private val abilityTypes = linkedMapOf<ResourceLocation, AbilityType<*>>()

    private val reverseLookup = linkedMapOf<AbilityType<*>, ResourceLocation>()

    private var nextNumericId = 0

    val allAbilityTypes: Map<ResourceLocation, AbilityType<*>>
        get() = withRegistry { abilityTypes.toMap() }

    @JvmName("readAllAbilityTypes")
    fun getAllAbilityTypes(): Map<ResourceLocation, AbilityType<*>> = allAbilityTypes

    fun <T> withRegistry(block: () -> T): T = synchronized(this) { block() }

    @Synchronized
    fun register(id: ResourceLocation, abilityType: AbilityType<*>) {
        // Re-registering a key keeps its numeric id. For example, registering a then b gives ids 0
        // and 1, and registering a new instance under a gives it id 0 while the counter stays at
        // 2.
        val mId = when {
            abilityTypes.containsKey(id) -> {
                // 复用已有 ID（如果已有）
                val existing = abilityTypes[id]!!.id
                if (existing >= 0) existing else nextNumericId++
            }

            else -> nextNumericId++
        }
        // Removes the replaced instance's reverse entry, so reverseLookup holds one entry per key.
        abilityTypes[id]?.let(reverseLookup::remove)
        abilityType.id = mId
        abilityType.registeredKey = id
        abilityTypes[id] = abilityType
        reverseLookup[abilityType] = id
        AbilityDictionary.markUpdated()
    }

    /**
     * Finds the descriptor by a linear scan of the values and returns the first match.
     */
    @Synchronized
    fun getAbilityType(id: Int): AbilityType<*>? =
        abilityTypes.values.firstOrNull { it.id == id }

    @Synchronized
    fun getAbilityType(id: ResourceLocation): AbilityType<*>? = abilityTypes[id]

    /**
     * Falls back to the key stored on the descriptor.
     */
    @Synchronized
    fun getKey(abilityType: AbilityType<*>): ResourceLocation? =
        reverseLookup[abilityType] ?: abilityType.registeredKey

    @Synchronized
    fun replaceAll(next: Map<ResourceLocation, AbilityType<*>>) {
        // Keys already present keep their ids, and new keys take the next counter value. The
        // counter is never rewound here, so ids of dropped keys are not handed out again.
        next.forEach { (key, value) ->
            val mId = abilityTypes[key]?.id ?: nextNumericId++
            value.id = mId
            value.registeredKey = key
        }
        abilityTypes.clear()
        abilityTypes.putAll(next)
        reverseLookup.clear()
        next.forEach { (key, value) -> reverseLookup[value] = key }
        AbilityDictionary.markUpdated()
    }

    @Synchronized
    fun initialize() {
        abilityTypes.clear()
        reverseLookup.clear()
        // Only here do numeric ids start again from 0.
        nextNumericId = 0
        AbilityDictionary.markUpdated()
    }

}
