/*
 * Forwards server-side animation notify events to the state tree. Each notify is recorded in the
 * runtime mailbox, then broadcast under every event name derived from its key and phase, with null
 * payload values dropped. An entity's mailbox entries are cleared when it leaves a server level.
 * register() hooks both buses.
 */
package cn.velvatec.npc.integration.state_tree

import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchEvent
import cn.velvatec.animation.playback.notify.AnimationNotifyEventBus
import cn.velvatec.animation.playback.notify.AnimationNotifyEventNames
import cn.velvatec.state_tree.core.StateTreeBridgeService
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent

object AnimationNotifyStateTreeBridge {
    private var subscription: AutoCloseable? = null

    @JvmStatic
    fun register() {
        // A non-null subscription means both listeners are already attached, so repeated calls do
        // not register twice.
        if (subscription != null) {
            return
        }
        subscription = AnimationNotifyEventBus.addListener(::onNotify)
        NeoForge.EVENT_BUS.register(this)
    }

    @SubscribeEvent
    fun onEntityLeave(event: EntityLeaveLevelEvent) {
        if (event.level.isClientSide) {
            return
        }
        val uuid = event.entity.uuid
        AnimationNotifyRuntimeMailbox.clear(uuid)
    }

    /**
     * Notifies without an entity, or from the client side, are ignored.
     */
    private fun onNotify(event: AnimationNotifyDispatchEvent) {
        val entity = event.entity ?: return
        if (entity.level().isClientSide) {
            return
        }

        // The payload is compacted once, and that single map is shared by every broadcast below.
        val payload = compact(event.payload)
        AnimationNotifyRuntimeMailbox.record(entity, event)
        AnimationNotifyEventNames.eventNames(event.notifyKey, event.phase).forEach { eventName ->
            StateTreeBridgeService.broadcast(entity, eventName, payload)
        }
    }

    /**
     * Drops entries whose value is null, so {a=1, b=null} becomes {a=1} and the result type can be
     * non-nullable.
     */
    private fun compact(payload: Map<String, Any?>): Map<String, Any> =
        buildMap(payload.size) {
            payload.forEach { (key, value) ->
                if (value != null) {
                    put(key, value)
                }
            }
        }
}
