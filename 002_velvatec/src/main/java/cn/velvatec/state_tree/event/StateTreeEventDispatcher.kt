/*
 * Forwards named events to a state tree on an entity: it canonicalizes the event name, takes the
 * tree id from the payload, makes sure the entity's manager is running that tree, and then sends
 * the event. A false result means nothing was sent.
 */
package cn.velvatec.state_tree.event

import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.velvatec.state_tree.core.StateTreeManagerRegistry
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import kotlin.jvm.JvmStatic

object StateTreeEventDispatcher {
    @JvmStatic
    fun isStateTreeEvent(eventName: String): Boolean =
        eventName.startsWith("state_tree.") || eventName.startsWith("state_tree:")

    @JvmStatic
    fun dispatch(entity: Entity, eventName: String, payload: Map<String, Any?>): Boolean {
        val subEvent = StateTreeEventAliases.canonicalName(eventName)
        if (subEvent.isBlank()) {
            return false
        }
        // The "stateTreeId" key wins over "tree"; if neither holds a String, the dispatch ends
        // with false.
        val idStr = (payload["stateTreeId"] as? String) ?: (payload["tree"] as? String) ?: return false
        val stateTreeId = try {
            ResourceLocation.parse(idStr)
        } catch (_: Exception) {
            return false
        }

        val manager = StateTreeManagerRegistry.ensure(entity)
        if (!manager.isRunning(stateTreeId)) {
            if (!manager.startStateTree(stateTreeId)) {
                return false
            }
        }
        // Null values are dropped before sending, e.g. {a=1, b=null} becomes {a=1}.
        val normalizedPayload = payload.entries.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
        StateTreeBridgeService.sendEvent(entity, stateTreeId, subEvent, normalizedPayload)
        return true
    }
}
