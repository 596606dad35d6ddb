/*
 * Turns an action notify request into a blueprint NodeContext and runs the request's graph on the
 * server level. The engine's return value is wrapped as the new EngineActionNotifyBlueprintState.
 * The caller passes that state back as previousState on the next request, which carries the
 * window's start tick forward and chains each context to the one before.
 */
package cn.velvatec.action.runtime.blueprint

import cn.velvatec.tools.blueprint.mgmc.state_tree.runtime.BlueprintEntityStateTreeVariableScope
import ltd.opens.mg.mc.core.blueprint.engine.BlueprintEngine
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext
import net.minecraft.server.level.ServerLevel
import java.util.Optional

private object EngineActionNotifyBlueprintRunner : ActionNotifyBlueprintRunner {
    override fun execute(request: ActionNotifyBlueprintRequest): ActionNotifyBlueprintState? {
        // Returns null, running nothing, when there is no entity or the entity is not on a
        // ServerLevel.
        val entity = request.entity ?: return null
        val level = entity.level() as? ServerLevel ?: return null
        val frame = request.frame
        val previous = request.previousState as? EngineActionNotifyBlueprintState
        // The first notification stores the current game time and later ones reuse it. For
        // example, a window first notified at tick 1200 still reports 1200 at tick 1215. A missing
        // or non-numeric stored value falls back to the current game time.
        val windowStartTick = previous?.context?.properties?.get("window_start_tick")
            ?.let { (it as? Number)?.toLong() }
            ?: level.gameTime

        // These property keys are the names graph nodes look up. The phase and exit-reason enum
        // names are lowercased, and a null exit reason is passed through orEmpty.
        val context = NodeContext.Builder(level)
            .blueprintName(request.graphRef)
            .triggerUuid(entity.stringUUID)
            .triggerName(entity.name.string)
            .triggerEntity(entity)
            .triggerX(entity.x)
            .triggerY(entity.y)
            .triggerZ(entity.z)
            .addProperty("spark.state_tree.variable_scope", BlueprintEntityStateTreeVariableScope(entity))
            .addProperty("action_id", request.actionId)
            .addProperty("spark.action.slot.request_id", request.requestId)
            .addProperty("notify_graph_ref", request.graphRef)
            .addProperty("window_id", frame.window.id.toString())
            .addProperty("window_execution_id", frame.windowExecutionId.toString())
            .addProperty("window_start_tick", windowStartTick)
            .addProperty("window_type", frame.window.typeId)
            .addProperty("window_parameters", frame.window.parameters.deepCopy())
            .addProperty("window_runtime_state", request.windowRuntimeState)
            .addProperty("action_hitbox_scope", request.hitboxScopeController)
            .addProperty("confirmed_hit_callback", request.confirmedHitCallback)
            .addProperty("window_control", frame.control)
            .addProperty("phase", frame.phase.name.lowercase())
            .addProperty("animation_time", frame.animationTime)
            .addProperty("animation_delta", frame.animationDelta)
            .addProperty("window_elapsed", frame.windowElapsed)
            .addProperty("window_progress", frame.windowProgress)
            .addProperty("cycle", frame.cycle)
            .addProperty("exit_reason", frame.exitReason?.name?.lowercase().orEmpty())
            .addProperty("collision_entry_available", request.collisionEntryAvailable)
            .addProperty("action_hitbox_collision_event", request.collisionEvent ?: Optional.empty<Any>())

        // Per-field collision properties exist only when an event is present. Without one, graphs
        // see only the empty Optional under action_hitbox_collision_event.
        request.collisionEvent?.let { event ->
            context.addProperty("collision_current_window", event.currentWindow)
                .addProperty("collision_type", event.objectType.payloadName)
                .addProperty("collision_other_entity_id", event.otherEntityId)
                .addProperty("collision_other_window", event.otherWindow)
                .addProperty("collision_position", event.position)
                .addProperty("collision_current_fields", event.currentFields)
                .addProperty("collision_other_fields", event.otherFields)
                .addProperty("collision_payload", event.payload)
        }
        // Links the previous call's context as parent, so a graph can reach values set earlier in
        // the same window.
        previous?.context?.let(context::parentContext)

        // A null engine result gives a null state, so the next request has no previous state and
        // takes a fresh start tick.
        return BlueprintEngine.executeWithReturn(level, request.graph, request.eventType, context)
            ?.let(::EngineActionNotifyBlueprintState)
    }
}
