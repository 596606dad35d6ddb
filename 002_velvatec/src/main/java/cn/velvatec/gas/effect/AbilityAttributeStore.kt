/*
 * Reads and writes ability attributes for a host, sending health and four known attributes to the
 * live entity when the host is a LivingEntity and keeping every other value in a per-store map.
 * Reads give either the modified or the base value, while writes to entity attributes set the base
 * and return the modified result. Non-living hosts, unmatched ids and missing attribute instances
 * all fall back to the map.
 */
package cn.velvatec.gas.effect

import cn.velvatec.gas.ability.AbilityHost
import net.minecraft.core.Holder
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.attributes.Attribute
import net.minecraft.world.entity.ai.attributes.Attributes

class AbilityAttributeStore {
    /**
     * Fallback values for ids the entity does not back; they live only as long as this store
     * instance.
     */
    private val transient = mutableMapOf<AbilityAttributeId, Double>()

    operator fun get(owner: AbilityHost, id: AbilityAttributeId): Double = get(owner, id, base = false)

    fun getBase(owner: AbilityHost, id: AbilityAttributeId): Double = get(owner, id, base = true)

    private fun get(owner: AbilityHost, id: AbilityAttributeId, base: Boolean): Double {
        val living = owner as? LivingEntity
        if (living != null) {
            when (id.normalizedPath()) {
                // Health has no base/modified split, so get and getBase both return current
                // health.
                AbilityAttributeId.HEALTH.path -> return living.health.toDouble()
                // If the entity has no instance of this attribute, the let is skipped and the read
                // falls through to the map.
                AbilityAttributeId.MAX_HEALTH.path -> getKnownAttribute(living, Attributes.MAX_HEALTH, base)?.let { return it }
                AbilityAttributeId.MOVEMENT_SPEED.path -> getKnownAttribute(living, Attributes.MOVEMENT_SPEED, base)?.let { return it }
                AbilityAttributeId.ATTACK_DAMAGE.path -> getKnownAttribute(living, Attributes.ATTACK_DAMAGE, base)?.let { return it }
                AbilityAttributeId.ATTACK_SPEED.path -> getKnownAttribute(living, Attributes.ATTACK_SPEED, base)?.let { return it }
            }
        }
        // An id that was never set reads as 0.0.
        return transient[id] ?: 0.0
    }

    operator fun set(owner: AbilityHost, id: AbilityAttributeId, value: Double): Double {
        val living = owner as? LivingEntity
        if (living != null) {
            when (id.normalizedPath()) {
                AbilityAttributeId.HEALTH.path -> {
                    // Clamped to the range 0 to max health, e.g. 25 with max health 20 stores 20,
                    // and the clamped value is returned.
                    living.health = value.toFloat().coerceIn(0.0f, living.maxHealth)
                    return living.health.toDouble()
                }
                AbilityAttributeId.MAX_HEALTH.path -> setKnownAttribute(living, Attributes.MAX_HEALTH, value)?.let { return it }
                AbilityAttributeId.MOVEMENT_SPEED.path -> setKnownAttribute(living, Attributes.MOVEMENT_SPEED, value)?.let { return it }
                AbilityAttributeId.ATTACK_DAMAGE.path -> setKnownAttribute(living, Attributes.ATTACK_DAMAGE, value)?.let { return it }
                AbilityAttributeId.ATTACK_SPEED.path -> setKnownAttribute(living, Attributes.ATTACK_SPEED, value)?.let { return it }
            }
        }
        // Reached for non-living hosts, unmatched ids and entities lacking the attribute, so the
        // caller gets back exactly the value passed in.
        transient[id] = value
        return value
    }

    /**
     * Reads the base value, so the delta is added to the base and active modifiers are not
     * folded into it when written as base.
     */
    fun add(owner: AbilityHost, id: AbilityAttributeId, delta: Double): Double {
        return set(owner, id, getBase(owner, id) + delta)
    }

    private fun AbilityAttributeId.normalizedPath(): String = path.trim().lowercase()

    private fun getKnownAttribute(living: LivingEntity, attribute: Holder<Attribute>, base: Boolean): Double? {
        val instance = living.getAttribute(attribute) ?: return null
        return if (base) instance.baseValue else instance.value
    }

    private fun setKnownAttribute(living: LivingEntity, attribute: Holder<Attribute>, value: Double): Double? {
        val instance = living.getAttribute(attribute) ?: return null
        // Only the base is written; the returned value includes active modifiers, so it can differ
        // from the input, e.g. base 0.1 with a +50% modifier returns 0.15.
        instance.baseValue = value
        return instance.value
    }
}
