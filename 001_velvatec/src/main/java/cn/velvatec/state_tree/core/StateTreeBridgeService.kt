/*
 * Static facade that forwards entity-level state tree commands to that entity's manager from
 * StateTreeManagerRegistry. Start, stop, sendEvent and the read methods fetch the manager with
 * ensure(entity). Broadcast only looks the manager up by UUID, and returns false when there is
 * none or when nothing is active. A broadcast event is expanded through StateTreeEventAliases into
 * its delivery names, and each outcome is traced when diagnostics allow it.
 */
package cn.velvatec.state_tree.core

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.diagnostics.DbeRuntimeDiagnostics
import cn.velvatec.state_tree.event.StateTreeEventAliases
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity

object StateTreeBridgeService {
    fun start(
        entity: Entity,
        stateTreeId: ResourceLocation,
        type: String? = null,
    ): Boolean = StateTreeManagerRegistry.ensure(entity).startStateTree(stateTreeId, type)

    fun stop(entity: Entity, stateTreeId: ResourceLocation) {
        StateTreeManagerRegistry.ensure(entity).stopStateTree(stateTreeId)
    }

    fun stopAll(entity: Entity) {
        StateTreeManagerRegistry.ensure(entity).stopAll()
    }

    fun sendEvent(
        entity: Entity,
        stateTreeId: ResourceLocation,
        event: String,
        data: Map<String, Any> = emptyMap(),
    ) {
        StateTreeManagerRegistry.ensure(entity).sendEvent(stateTreeId, event, data)
    }

    fun broadcast(
        entity: Entity,
        event: String,
        data: Map<String, Any> = emptyMap(),
    ): Boolean {
        // Looked up with get rather than ensure, so broadcasting never calls ensure.
        val manager = StateTreeManagerRegistry.get(entity.uuid)
        if (manager == null) {
            traceBroadcast(entity, event, "no_manager")
            return false
        }
        // A zero or negative activeCount means no running tree could receive the event.
        if (manager.activeCount <= 0) {
            traceBroadcast(entity, event, "no_active_tree")
            return false
        }
        // One event can yield several names, and each is broadcast separately with the same data.
        // True is returned whatever the per-name delivery results are.
        val deliveryNames = StateTreeEventAliases.deliveryNames(event)
        traceBroadcast(entity, event, "deliver", manager.activeCount, deliveryNames)
        deliveryNames.forEach { eventName -> manager.broadcast(eventName, data) }
        return true
    }

    private fun traceBroadcast(
        entity: Entity,
        event: String,
        result: String,
        activeCount: Int = 0,
        deliveryNames: List<String> = emptyList(),
    ) {
        val canonical = StateTreeEventAliases.canonicalName(event)
        // Matched on the canonical name, so ticks sent under an alias that canonicalizes to
        // entity.tick are also left out of tracing.
        if (canonical == "entity.tick") return
        if (DbeRuntimeDiagnostics.stateTreeTraceEnabled() && DbeNpc.LOGGER.isDebugEnabled) {
            DbeNpc.LOGGER.debug(
                "StateTreeBridgeService: broadcast entity={} event={} result={} active={} delivery={}",
                entity.uuid,
                event,
                result,
                activeCount,
                deliveryNames,
            )
        }
    }

    fun getActiveStates(entity: Entity): Map<String, List<String>> {
        val manager = StateTreeManagerRegistry.ensure(entity)
        // A tree listed as active but lacking an instance maps to an empty list instead of being
        // dropped.
        return manager.activeIds.associate { id ->
            id.toString() to (manager.getInstance(id)?.activeStates() ?: emptyList())
        }
    }

    /**
     * Null when the tree has no instance. maxEntries is only passed on to history.
     */
    fun getExecutionRecord(
        entity: Entity,
        stateTreeId: ResourceLocation,
        maxEntries: Int = 100,
    ): StateTreeExecutionSnapshot? = StateTreeManagerRegistry.ensure(entity).getInstance(stateTreeId)?.let { instance ->
        StateTreeExecutionSnapshot(
            stateTreeId,
            instance.activeStates(),
            instance.variableNames.associateWith { name -> instance.getVariable(name) },
            instance.history(maxEntries),
        )
    }
}
