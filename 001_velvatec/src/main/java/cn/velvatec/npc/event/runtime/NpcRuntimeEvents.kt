/*
 * Routes runtime events to listeners: handlers registered for the event's entity UUID run first,
 * then global handlers. The typed helpers wrap a handler in a type check before registering it, so
 * it sees only matching subtypes.
 */
package cn.velvatec.npc.event.runtime

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import net.minecraft.world.entity.Entity

object NpcRuntimeEvents {

    /**
     * Copy-on-write lists let handlers be added while emit is iterating, without a concurrent
     * modification error.
     */
    private val handlers = ConcurrentHashMap<UUID, CopyOnWriteArrayList<(NpcRuntimeEvent) -> Unit>>()

    private val globalHandlers = CopyOnWriteArrayList<(NpcRuntimeEvent) -> Unit>()

    /**
     * An exception thrown by any handler stops the remaining handlers for that event, including
     * all global ones.
     */
    fun emit(event: NpcRuntimeEvent) {
        // 触发 NPC 专属监听器
        handlers[event.entityId]?.forEach { it.invoke(event) }
        // 触发全局监听器
        globalHandlers.forEach { it.invoke(event) }
    }

    fun on(entity: Entity, handler: (NpcRuntimeEvent) -> Unit) {
        handlers.computeIfAbsent(entity.uuid) { CopyOnWriteArrayList() }
            .add(handler)
    }

    fun onAny(handler: (NpcRuntimeEvent) -> Unit) {
        globalHandlers.add(handler)
    }

    fun onTarget(entity: Entity, handler: (NpcTargetRuntimeEvent) -> Unit) {
        on(entity) { event ->
            if (event is NpcTargetRuntimeEvent) handler(event)
        }
    }

    fun onTargetAny(handler: (NpcTargetRuntimeEvent) -> Unit) {
        onAny { event ->
            if (event is NpcTargetRuntimeEvent) handler(event)
        }
    }


    fun onCombatAny(handler: (NpcCombatRuntimeEvent) -> Unit) {
        onAny { event ->
            if (event is NpcCombatRuntimeEvent) handler(event)
        }
    }

    /**
     * Drops only the per-entity handlers; handlers registered through onAny and its typed variants
     * stay.
     */
    fun cleanup(entityId: UUID) {
        handlers.remove(entityId)
    }
}
