/*
 * Holds one value per node across update ticks, keyed by the node id in the update memory store.
 * Each update takes candidate, isValid and reset from the connected input, or from the parameter
 * of the same name when the input yields null. The result is then written back to the store. Plain
 * evaluation returns an empty map and does not touch the store.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import cn.velvatec.animation_graph.instance.NodeInstance

class HoldLastValidNode : NodeInstance() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(emptyMap<String, Any?>())
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val key = "hold_last_valid:$id:value"
        val candidate = UpdateNodeSupport.readAny(getInputOrNull("candidate")) ?: getParameter("candidate", context)
        val isValid = UpdateNodeSupport.coerceBoolean(
            UpdateNodeSupport.readAny(getInputOrNull("isValid")) ?: getParameter("isValid", context)
        )
        val reset =
            UpdateNodeSupport.coerceBoolean(
                UpdateNodeSupport.readAny(getInputOrNull("reset")) ?: getParameter("reset", context)
            ) || updateContext.isTeleporting
        val previous = updateContext.memoryStore.read(id, key)
        // Reset outranks isValid, so a valid candidate in a reset or teleporting tick is dropped.
        // Example: with previous=5 and candidate=7, isValid=true gives 7 and isValid=false keeps
        // 5.
        val held = when {
            reset -> null
            isValid -> candidate
            else -> previous
        }
        // Storing null after a reset means later invalid ticks keep reading null. has_value stays
        // false until a valid non-null candidate arrives.
        updateContext.memoryStore.write(id, key, held)
        return NodeOutput.fromAny(linkedMapOf("held_value" to held, "has_value" to (held != null)))
    }

    companion object {
        val INPUT_PORTS = listOf(
            PortDefinition("candidate", GraphDataType.ANY, false),
            PortDefinition("isValid", GraphDataType.BOOLEAN, false),
            PortDefinition("reset", GraphDataType.BOOLEAN, false),
        )

        val OUTPUT_PORTS = listOf(
            PortDefinition("result", GraphDataType.ANY, false),
        )
    }
}
