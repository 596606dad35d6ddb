/*
 * Sends a named event to one entity's state tree, returning false instead of throwing when the
 * event name, tree id or tree start fails. The tree is started on demand before the event is sent,
 * and null payload values are dropped first.
 */
package cn.velvatec.state_tree.event

import cn.velvatec.state_tree.core.StateTreeEntityManager
import cn.velvatec.state_tree.core.StateTreeManagerRegistry
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity

object StateTreeEventDispatcher {

    @JvmStatic
    fun isStateTreeEvent(eventName: String): Boolean {
        // Either separator after the prefix is accepted.
        return eventName.startsWith("state_tree.") || eventName.startsWith("state_tree:")
    }

    @JvmStatic
    fun dispatch(entity: Entity, eventName: String, payload: Map<String, Any?>): Boolean {
        val subEvent = StateTreeEventAliases.canonicalName(eventName)
        if (subEvent.isBlank()) return false
        // A non-string "stateTreeId" falls through to "tree"; if neither key holds a string, the
        // result is false.
        val stateTreeIdStr = (payload["stateTreeId"] as? String) ?: (payload["tree"] as? String) ?: return false
        val stateTreeId = try {
            ResourceLocation.parse(stateTreeIdStr)
        } catch (e: Exception) {
            return false
        }
        val manager: StateTreeEntityManager = StateTreeManagerRegistry.ensure(entity)
        if (!manager.isRunning(stateTreeId)) {
            if (!manager.startStateTree(stateTreeId)) return false
        }
        @Suppress("UNCHECKED_CAST")
        val normalizedPayload = payload.filterValues { it != null } as Map<String, Any>
        manager.sendEvent(stateTreeId, subEvent, normalizedPayload)
        return true
    }
}
