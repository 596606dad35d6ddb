/*
 * Runs a marker entry graph for one marker frame through the blueprint engine. Without an entity,
 * or when the entity's level is not a ServerLevel, it returns false and runs nothing. Otherwise it
 * builds a node context with the entity as trigger, its position, a state-tree variable scope for
 * the entity, and the action id and graph ref. The marker's id, execution id, type, deep-copied
 * parameters, animation time and cycle are added too. The graph then runs from the schema's marker
 * entry type.
 */
package cn.velvatec.action.runtime.blueprint

import cn.velvatec.action.authoring.ActionEntryGraphSchema
import cn.velvatec.tools.blueprint.mgmc.state_tree.runtime.BlueprintEntityStateTreeVariableScope
import ltd.opens.mg.mc.core.blueprint.engine.BlueprintEngine
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext
import net.minecraft.server.level.ServerLevel

internal object EngineActionMarkerBlueprintRunner : ActionMarkerBlueprintRunner {
    override fun execute(request: ActionMarkerBlueprintRequest): Boolean {
        val entity = request.entity ?: return false
        val level = entity.level() as? ServerLevel ?: return false
        val frame = request.frame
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
            .addProperty("action_marker_graph_ref", request.graphRef)
            .addProperty("action_marker_id", frame.marker.id.toString())
            .addProperty("action_marker_execution_id", frame.markerExecutionId.toString())
            .addProperty("action_marker_type", frame.marker.typeId)
            .addProperty("action_marker_parameters", frame.marker.parameters.deepCopy())
            .addProperty("action_marker_animation_time", frame.animationTime)
            .addProperty("action_marker_cycle", frame.cycle)
        val result = BlueprintEngine.executeWithReturn(
            level,
            request.graph,
            ActionEntryGraphSchema.markerEntryType,
            context,
        )
        // The result only reports whether the engine returned a value; the returned object itself
        // is discarded.
        return result != null
    }
}
