/*
 * Computes the logical AND of inputs "a" and "b" and outputs it as a boolean. Each operand comes
 * from its connected port when that port holds a value, otherwise from the node parameter of the
 * same key. The companion declares the type id, two optional boolean inputs, one boolean result
 * output and editor metadata.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.GraphNodeType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

class AndNode : NodeInstance() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val a = readBoolean(portName = "a", parameterKey = "a", context = context)
        val b = readBoolean(portName = "b", parameterKey = "b", context = context)
        return NodeOutput.fromBoolean(a && b)
    }

    /**
     * Port fields are tried in the order boolean, int, float. For example, int 0 gives false and
     * float 0.5 gives true. A port value whose three fields are all null falls through to the
     * parameter.
     */
    private fun readBoolean(portName: String, parameterKey: String, context: GraphContext): Boolean {
        val portValue = getInputOrNull(portName)
        if (portValue != null) {
            portValue.booleanValue?.let { return it }
            portValue.intValue?.let { return it != 0 }
            portValue.floatValue?.let { return it > 0f }
        }

        // Numbers are truncated before the test, so 2.7 gives true and 0.4 gives false. Strings
        // accept only "true" in any case or "1". Null or any other type gives false.
        return when (val parameterValue = getParameter(parameterKey, context)) {
            is Boolean -> parameterValue
            is Number -> parameterValue.toInt() != 0
            is String -> parameterValue.equals("true", ignoreCase = true) || parameterValue == "1"
            else -> false
        }
    }

    companion object {
        const val NODE_TYPE: String = "sparkcore:and"

        val INPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("a", GraphDataType.BOOLEAN, required = false),
            PortDefinition("b", GraphDataType.BOOLEAN, required = false),
        )

        val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("result", GraphDataType.BOOLEAN, required = false),
        )

        val METADATA: Map<String, Any> = mapOf(
            "type" to GraphNodeType.MODIFIER,
            "description" to "Logical AND",
            "parameters" to mapOf(
                "a" to "Left value",
                "b" to "Right value",
            ),
        )
    }
}
