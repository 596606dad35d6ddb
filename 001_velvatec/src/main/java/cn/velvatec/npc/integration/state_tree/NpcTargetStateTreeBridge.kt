/*
 * Listens for NPC target runtime events and forwards each one to the state tree of the NPC it
 * concerns. register attaches route to NpcRuntimeEvents once, and events arriving before then are
 * not seen. route looks the NPC up by UUID across the server's levels and sends an "npc.target" or
 * "npc.target_loss" broadcast through StateTreeBridgeService. Payloads are insertion-ordered maps
 * that store several values under two alias keys.
 */
package cn.velvatec.npc.integration.state_tree

import cn.velvatec.npc.event.runtime.NpcRuntimeEvents
import cn.velvatec.npc.event.runtime.NpcTargetRuntimeEvent
import cn.velvatec.state_tree.core.StateTreeBridgeService
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.server.ServerLifecycleHooks
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 将目标变化事件广播到对应 NPC 实体的状态树上下文。
 */
object NpcTargetStateTreeBridge {
    /**
     * Set by the first register call and never reset, so route is attached at most once for the
     * life of the object.
     */
    private val registered = AtomicBoolean(false)

    fun register() {
        // compareAndSet lets exactly one caller through even under concurrent calls; repeat calls
        // return early, so each event is not broadcast twice.
        if (!registered.compareAndSet(false, true)) {
            return
        }
        NpcRuntimeEvents.onTargetAny(::route)
    }

    private fun route(event: NpcTargetRuntimeEvent) {
        // If no server is running or no loaded level holds the entity, the event is dropped
        // without any broadcast.
        val entity = findEntity(event.entityId) ?: return
        when (event) {
            is NpcTargetRuntimeEvent.TargetSet -> {
                StateTreeBridgeService.broadcast(entity, "npc.target", targetPayload(entity, event.target, "TargetSet"))
            }
            is NpcTargetRuntimeEvent.TargetChanged -> {
                // The first broadcast carries the new target, plus old_target and pre_target keys
                // only when oldTarget is non-null.
                StateTreeBridgeService.broadcast(entity, "npc.target", withOldTarget(targetPayload(entity, event.newTarget, "TargetChanged"), event.oldTarget))
                val oldTarget = event.oldTarget
                if (oldTarget != null) {
                    // A change from A to B therefore also reports the loss of A with reason
                    // "changed", and that payload holds both A and B.
                    StateTreeBridgeService.broadcast(entity, "npc.target_loss", withNewTarget(withOldTarget(targetLossPayload(entity, oldTarget.uuid, "changed", "TargetChanged"), oldTarget), event.newTarget))
                }
            }
            is NpcTargetRuntimeEvent.TargetLost -> {
                StateTreeBridgeService.broadcast(entity, "npc.target_loss", targetLossPayload(entity, event.targetId, event.reason, "TargetLost"))
            }
            is NpcTargetRuntimeEvent.TargetCleared -> {
                StateTreeBridgeService.broadcast(entity, "npc.target_loss", targetLossPayload(entity, event.targetId, "cleared", "TargetCleared"))
            }
        }
    }

    /**
     * target and new_target refer to the same entity, and target_id and target_uuid hold the same
     * UUID string, so either key name can be read.
     */
    private fun targetPayload(entity: Entity, target: Entity, eventType: String): MutableMap<String, Any> {
        return linkedMapOf(
            "entity" to entity,
            "target" to target,
            "new_target" to target,
            "target_id" to target.uuid.toString(),
            "target_uuid" to target.uuid.toString(),
            "target_type" to target.type.toString(),
            "event_type" to eventType
        )
    }

    /**
     * With a null targetId the map holds only entity, reason and event_type, and the id keys are
     * absent.
     */
    private fun targetLossPayload(entity: Entity, targetId: UUID?, reason: String, eventType: String): MutableMap<String, Any> {
        val payload = linkedMapOf<String, Any>(
            "entity" to entity,
            "reason" to reason,
            "event_type" to eventType
        )
        if (targetId != null) {
            payload["target_id"] = targetId.toString()
            payload["target_uuid"] = targetId.toString()
        }
        return payload
    }

    /**
     * A null oldTarget returns the same map. Otherwise the entries are copied into a new map, so
     * the caller's map is not mutated.
     */
    private fun withOldTarget(map: Map<String, Any>, oldTarget: Entity?): Map<String, Any> {
        if (oldTarget == null) {
            return map
        }
        return LinkedHashMap(map).apply {
            this["old_target"] = oldTarget
            this["pre_target"] = oldTarget
            this["old_target_uuid"] = oldTarget.uuid.toString()
            this["pre_target_uuid"] = oldTarget.uuid.toString()
        }
    }

    /**
     * Always copies first. Any new_target already in the map is overwritten with the given entity.
     */
    private fun withNewTarget(map: Map<String, Any>, newTarget: Entity): MutableMap<String, Any> {
        return LinkedHashMap(map).apply {
            this["new_target"] = newTarget
            this["new_target_uuid"] = newTarget.uuid.toString()
        }
    }

    /**
     * Levels are searched in the server's iteration order, and the first level that holds the UUID
     * wins.
     */
    private fun findEntity(entityId: UUID): Entity? {
        val server: MinecraftServer = ServerLifecycleHooks.getCurrentServer() ?: return null
        for (level in server.allLevels) {
            val entity = (level as ServerLevel).getEntity(entityId)
            if (entity != null) {
                return entity
            }
        }
        return null
    }
}
