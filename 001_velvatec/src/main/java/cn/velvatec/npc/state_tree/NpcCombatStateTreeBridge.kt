package cn.velvatec.npc.state_tree

import cn.velvatec.npc.event.runtime.NpcCombatRuntimeEvent
import cn.velvatec.npc.event.runtime.NpcRuntimeEvents
import cn.velvatec.state_tree.core.StateTreeBridgeService
import java.util.concurrent.atomic.AtomicBoolean
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.server.ServerLifecycleHooks

/**
 * Passes NPC combat events to the state trees of the NPC they concern: an attack about to be made
 * becomes "entity.attack_prepare" with the target and its distance.
 */
object NpcCombatStateTreeBridge {
    private val registered = AtomicBoolean(false)

    fun register() {
        // compareAndSet makes register idempotent. A second call would otherwise subscribe route
        // again and broadcast each event twice.
        if (!registered.compareAndSet(false, true)) return
        NpcRuntimeEvents.onCombatAny(::route)
    }

    private fun route(event: NpcCombatRuntimeEvent) {
        when (event) {
            is NpcCombatRuntimeEvent.AttackPrepare -> {
                val entity = findEntity(event) ?: return
                StateTreeBridgeService.broadcast(
                    entity,
                    "entity.attack_prepare",
                    linkedMapOf(
                        "entity" to entity,
                        "target" to event.target,
                        "target_id" to event.target.uuid.toString(),
                        "target_uuid" to event.target.uuid.toString(),
                        "distance" to event.distance,
                        "event_type" to "AttackPrepare",
                    ),
                )
            }
        }
    }

    /** The NPC in whichever loaded level holds it; null without a running server. */
    private fun findEntity(event: NpcCombatRuntimeEvent): Entity? {
        val server = ServerLifecycleHooks.getCurrentServer() ?: return null
        // Levels are searched in server order and the first match wins. An NPC loaded in no level
        // means no broadcast.
        return server.allLevels.firstNotNullOfOrNull { (it as ServerLevel).getEntity(event.entityId) }
    }
}
