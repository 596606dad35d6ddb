/*
 * Reads and writes ability attribute values for a host. If the host is a LivingEntity and the
 * normalized path matches one of the five known ids, the value goes to the entity's health or
 * attribute instance; otherwise it lives in an in-memory map. add composes get and set, so it
 * routes the same way. The map is keyed by id alone, so every host passed to one store reads and
 * writes the same transient entry.
 */
package cn.velvatec.gas.effect

import cn.velvatec.gas.ability.AbilityHost
import net.minecraft.core.Holder
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.attributes.Attribute
import net.minecraft.world.entity.ai.attributes.Attributes

/**
 * 能力属性访问门面。
 *
 * 设计原则：
 * - 已知 Minecraft 属性优先映射到原生实体属性，例如生命值和移动速度。
 * - 未知属性进入内存 transient 层。
 */
class AbilityAttributeStore {
    private val transientValues = mutableMapOf<AbilityAttributeId, Double>()

    fun get(owner: AbilityHost, id: AbilityAttributeId): Double {
        val living = owner as? LivingEntity
        if (living != null) {
            // If the entity lacks that attribute instance, the let is skipped and control falls
            // through to the map.
            when (id.normalizedPath()) {
                AbilityAttributeId.HEALTH.path -> return living.health.toDouble()
                AbilityAttributeId.MAX_HEALTH.path -> living.getKnownAttribute(Attributes.MAX_HEALTH)?.let { return it }
                AbilityAttributeId.MOVEMENT_SPEED.path -> living.getKnownAttribute(Attributes.MOVEMENT_SPEED)?.let { return it }
                AbilityAttributeId.ATTACK_DAMAGE.path -> living.getKnownAttribute(Attributes.ATTACK_DAMAGE)?.let { return it }
                AbilityAttributeId.ATTACK_SPEED.path -> living.getKnownAttribute(Attributes.ATTACK_SPEED)?.let { return it }
            }
        }
        // Non-living hosts, unknown ids and missing instances read 0.0 until something is stored.
        return transientValues[id] ?: 0.0
    }

    fun set(owner: AbilityHost, id: AbilityAttributeId, value: Double): Double {
        val living = owner as? LivingEntity
        if (living != null) {
            when (id.normalizedPath()) {
                AbilityAttributeId.HEALTH.path -> {
                    // Health is clamped to [0, maxHealth] before writing, and the stored value is
                    // returned; e.g. 30 with max 20 returns 20.0.
                    living.health = value.toFloat().coerceIn(0.0f, living.maxHealth)
                    return living.health.toDouble()
                }
                AbilityAttributeId.MAX_HEALTH.path -> living.setKnownAttribute(Attributes.MAX_HEALTH, value)?.let { return it }
                AbilityAttributeId.MOVEMENT_SPEED.path -> living.setKnownAttribute(Attributes.MOVEMENT_SPEED, value)?.let { return it }
                AbilityAttributeId.ATTACK_DAMAGE.path -> living.setKnownAttribute(Attributes.ATTACK_DAMAGE, value)?.let { return it }
                AbilityAttributeId.ATTACK_SPEED.path -> living.setKnownAttribute(Attributes.ATTACK_SPEED, value)?.let { return it }
            }
        }
        // The map uses the raw id rather than the normalized path, so "Foo" and "foo" are separate
        // keys.
        transientValues[id] = value
        return value
    }

    fun add(owner: AbilityHost, id: AbilityAttributeId, delta: Double): Double {
        // Reads the current value and writes the sum; for health, delta -5 at 3 stores and returns
        // 0.0 after clamping.
        return set(owner, id, get(owner, id) + delta)
    }

    /**
     * Only routing uses this, so " MINECRAFT:Health " still reaches health.
     */
    private fun AbilityAttributeId.normalizedPath(): String = path.trim().lowercase()

    private fun LivingEntity.getKnownAttribute(attribute: Holder<Attribute>): Double? {
        return getAttribute(attribute)?.value
    }

    private fun LivingEntity.setKnownAttribute(attribute: Holder<Attribute>, value: Double): Double? {
        val instance = getAttribute(attribute) ?: return null
        // Only the base value changes; the returned value includes modifiers, so it can differ
        // from the value requested.
        instance.baseValue = value
        return instance.value
    }
}
