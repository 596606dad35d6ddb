/*
 * Computes the logical OR of operands "a" and "b", each resolved by readBoolean from its input
 * port or, failing that, from the parameter with the same name. The companion object holds the
 * node type id, the boolean port definitions and the metadata for this node.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.GraphNodeType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

/**
 * 逻辑 或 节点
 */
class OrNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val a = readBoolean("a", "a", context)
        val b = readBoolean("b", "b", context)
        return NodeOutput.fromBoolean(a || b)
    }

    /**
     * The port input is checked as a boolean, then an int, then a float. A connected input holding
     * none of these falls through to the parameter. Parameters accept a Boolean, any Number
     * truncated by toInt (so 0.7 counts as false), or the strings "true" in any case or "1".
     * Anything else, including null, is false.
     */
    private fun readBoolean(portName: String, paramName: String, context: GraphContext): Boolean {
        val input = getInputOrNull(portName)
        if (input != null) {
            input.booleanValue?.let { return it }
            input.intValue?.let { return it != 0 }
            input.floatValue?.let { return it > 0.0f }
        }
        return when (val raw = getParameter(paramName, context)) {
            is Boolean -> raw
            is Number -> raw.toInt() != 0
            is String -> raw.equals("true", ignoreCase = true) || raw == "1"
            else -> false
        }
    }

    companion object {
        const val NODE_TYPE = "sparkcore:or"

        val INPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("a", GraphDataType.BOOLEAN, false),
            PortDefinition("b", GraphDataType.BOOLEAN, false)
        )

        val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("result", GraphDataType.BOOLEAN, false)
        )

        val METADATA: Map<String, Any> = mapOf(
            "type" to GraphNodeType.MODIFIER,
            "description" to "Logical OR",
            "parameters" to mapOf(
                "a" to "Left value",
                "b" to "Right value"
            )
        )
    }
}
