/*
 * Detects rising and falling edges of a boolean signal by comparing it with the value stored on
 * the previous update evaluation, reporting entered, exited and held flags; plain evaluation
 * returns an empty map.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import cn.velvatec.animation_graph.instance.NodeInstance

class EdgeTriggerNode : NodeInstance() {
    override val capabilities = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(emptyMap<String, Any?>())

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val storageKey = "edge_trigger:${id}:last"
        // A value on the "signal" input port takes precedence over the "signal" parameter.
        val current = UpdateNodeSupport.coerceBoolean(UpdateNodeSupport.readAny(getInputOrNull("signal")) ?: getParameter("signal", context))
        // Before any value is stored the previous state counts as false, so a signal already true
        // on the first update reports entered.
        val previous = updateContext.memoryStore.read<Boolean>(id, storageKey) ?: false
        // Stored before returning so the next update compares against this one.
        updateContext.memoryStore.write(id, storageKey, current)
        return NodeOutput.fromAny(
            linkedMapOf(
                "entered" to (current && !previous),
                "exited" to (!current && previous),
                "held" to current
            )
        )
    }

    companion object {
        val INPUT_PORTS = listOf(PortDefinition("signal", GraphDataType.BOOLEAN, required = true))
        val OUTPUT_PORTS = listOf(PortDefinition("result", GraphDataType.ANY, required = true))
    }
}
