/*
 * Bundles the inputs for one script call: the entity, state tree id, optional running instance,
 * SCXML context, phase, script reference and event details.
 */
package cn.velvatec.state_tree.evaluator.adapter

import cn.velvatec.state_tree.runtime.StateTreeInstance
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import org.apache.commons.scxml2.Context

/**
 * instance, eventName, stateId and transitionId may be null, while eventData is always a map.
 */
data class StateTreeScriptRequest(
    val entity: Entity,
    val stateTreeId: ResourceLocation,
    val instance: StateTreeInstance?,
    val scxmlContext: Context,
    val phase: StateTreeScriptPhase,
    val scriptRef: StateTreeScriptRef,
    val eventName: String?,
    val eventData: Map<String, Any?>,
    val stateId: String?,
    val transitionId: String?,
)
