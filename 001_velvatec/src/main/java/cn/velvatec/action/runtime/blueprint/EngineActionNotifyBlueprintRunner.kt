/*
 * Executes one notify-graph request on the blueprint engine and wraps the resulting NodeContext as
 * the state for the window's next run. It builds a node context from the entity, the frame and the
 * request, and chains it to the previous run's context when there is one. Property keys are
 * literal strings that match the executor's PROPERTY_ constants. Phase and exit reason are
 * lowercased, and a null exit reason becomes an empty string. Window parameters are deep-copied,
 * while the runtime map, scope controller, window control and hit callback are passed on without
 * copying.
 */
package cn.velvatec.action.runtime.blueprint

import cn.velvatec.tools.blueprint.mgmc.state_tree.runtime.BlueprintEntityStateTreeVariableScope
import ltd.opens.mg.mc.core.blueprint.engine.BlueprintEngine
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext
import net.minecraft.server.level.ServerLevel

internal object EngineActionNotifyBlueprintRunner : ActionNotifyBlueprintRunner {
    override fun execute(request: ActionNotifyBlueprintRequest): ActionNotifyBlueprintState? {
        // A missing entity or a non-server level returns null, which the executor raises as a
        // failed run.
        val entity = request.entity ?: return null
        val level = entity.level() as? ServerLevel ?: return null
        val frame = request.frame
        // Only engine-produced state is reused; any other state type counts as a first run. The
        // start tick is read back from the previous context, so it stays at the first run's game
        // time. For example, a window first run at tick 1200 reports 1200 on every later frame.
        val previousContext = (request.previousState as? EngineActionNotifyBlueprintState)?.context
        // Carry the start tick over from the previous execution of this window, if any.
        val windowStartTick = (previousContext?.properties?.get("window_start_tick") as? Number)?.toLong()
            ?: level.gameTime
        val builder = NodeContext.Builder(level)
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
        // Collision properties are present only on collision runs. Main phase runs leave these
        // keys unset.
        request.collisionEvent?.let { collision ->
            builder.addProperty("collision_current_window", collision.currentWindow)
                .addProperty("collision_type", collision.objectType.payloadName)
                .addProperty("collision_other_entity_id", collision.otherEntityId)
                .addProperty("collision_other_window", collision.otherWindow)
                .addProperty("collision_position", collision.position)
                .addProperty("collision_current_fields", collision.currentFields)
                .addProperty("collision_other_fields", collision.otherFields)
                .addProperty("collision_payload", collision.payload)
        }
        // The previous run's context becomes the parent, so this run is linked to the one before
        // it.
        if (previousContext != null) {
            builder.parentContext(previousContext)
        }
        // A null result from the engine is passed on as null. Otherwise the new context is wrapped
        // and becomes the next previous state.
        val context = BlueprintEngine.executeWithReturn(
            level,
            request.graph,
            request.eventType,
            builder,
        ) ?: return null
        return EngineActionNotifyBlueprintState(context)
    }
}
