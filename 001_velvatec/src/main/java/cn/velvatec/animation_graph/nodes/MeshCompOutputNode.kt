/*
 * Turns an envelope map into a mesh compensation command on each update evaluation. When
 * buffer_active is true it sends SetMeshCompensation with offset_y; otherwise it sends
 * ClearMeshCompensation. Because a command goes out on every update call, an inactive envelope
 * clears any earlier compensation. The plain evaluation path emits nothing and reports false.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import cn.velvatec.animation_graph.instance.NodeInstance

/**
 * Emits the body-mesh compensation command.
 */
class MeshCompOutputNode : NodeInstance() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val envelope = UpdateNodeSupport.asMap(getInputOrNull("envelope"))
        val active = UpdateNodeSupport.coerceBoolean(envelope["buffer_active"])
        // offset_y passes through a float before being widened back to a double, so its precision
        // is reduced to that of a float.
        val offsetY = UpdateNodeSupport.coerceFloat(envelope["offset_y"]).toDouble()
        if (active) {
            updateContext.commandSink.emit(GraphCommand.SetMeshCompensation(true, offsetY))
        } else {
            updateContext.commandSink.emit(GraphCommand.ClearMeshCompensation)
        }
        // The returned flag tells downstream nodes whether compensation was set, rather than
        // cleared.
        return NodeOutput.fromBoolean(active)
    }

    companion object {
        val INPUT_PORTS: List<PortDefinition> = listOf(PortDefinition("envelope", GraphDataType.ANY, required = false))
        val OUTPUT_PORTS: List<PortDefinition> = listOf(PortDefinition("active", GraphDataType.BOOLEAN, required = false))
    }
}
