/*
 * Records short damage pulses per entity, kept apart for client and server sides, which
 * consumeDamaged counts down. Each mark sets two ticks, so a hit makes the next two consume calls
 * return true and later ones false.
 */
package cn.velvatec.animation_graph.input

import net.minecraft.world.entity.LivingEntity
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object AnimationGraphDamageEvents {
    private const val PULSE_TICKS = 2

    private data class Key(
        val entityId: UUID,
        val clientSide: Boolean,
    )

    /**
     * Concurrent map; a repeated mark just resets the count to two.
     */
    private val pulses = ConcurrentHashMap<Key, Int>()

    fun markDamaged(entity: LivingEntity) {
        storePulse(entity)
    }

    fun markSyncedDamaged(entity: LivingEntity) {
        storePulse(entity)
    }

    private fun storePulse(entity: LivingEntity) {
        val key = Key(entity.uuid, entity.level().isClientSide)
        pulses[key] = PULSE_TICKS
    }

    fun consumeDamaged(entity: LivingEntity): Boolean {
        val key = Key(entity.uuid, entity.level().isClientSide)
        val remaining = pulses[key] ?: return false
        if (remaining <= 1) {
            pulses.remove(key)
        } else {
            pulses[key] = remaining - 1
        }
        return true
    }

    fun clearEntity(entityId: UUID) {
        // Removes both the client-side and server-side pulse for that entity.
        pulses.keys.removeIf { it.entityId == entityId }
    }
}
