/*
 * Outputs whether a is greater than b as a boolean. Each operand comes from its connected input
 * port, or otherwise from the graph parameter of the same name. readFloat applies the same
 * coercion to both sides. The companion only describes the node: its type id, its ports and its
 * metadata.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.GraphNodeType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

class GreaterNode : NodeInstance() {
    
    companion object {
        // 节点类型 ID
        const val NODE_TYPE = "sparkcore:greater"
        
        val INPUT_PORTS = listOf(
            PortDefinition("a", GraphDataType.FLOAT, false),
            PortDefinition("b", GraphDataType.FLOAT, false)
        )
        
        val OUTPUT_PORTS = listOf(
            PortDefinition("result", GraphDataType.BOOLEAN, false)
        )
        
        val METADATA = mapOf<String, Any>(
            "type" to GraphNodeType.MODIFIER,
            "description" to "Compare A > B",
            "parameters" to mapOf<String, String>(
                "a" to "Left value",
                "b" to "Right value"
            )
        )
    }
    
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val a = readFloat("a", "a", context)
        val b = readFloat("b", "b", context)
        // Kotlin float comparison is false whenever either side is NaN, so a NaN operand always
        // yields false.
        return NodeOutput.fromBoolean(a > b)
    }

    /**
     * A connected input is checked in the order float, int, boolean, with true giving 1 and false
     * giving 0. An input whose three slots are all null falls through to the parameter. There,
     * numbers convert directly, "2.5" parses to 2.5, and an unparsable string or any other type
     * gives 0. For example, a = "abc" and b = -1 give 0 > -1, which is true.
     */
    private fun readFloat(portName: String, paramName: String, context: GraphContext): Float {
        val input = getInputOrNull(portName)
        if (input != null) {
            input.floatValue?.let { return it }
            input.intValue?.let { return it.toFloat() }
            input.booleanValue?.let { return if (it) 1f else 0f }
        }
        return when (val raw = getParameter(paramName, context)) {
            is Number -> raw.toFloat()
            is Boolean -> if (raw) 1f else 0f
            is String -> raw.toFloatOrNull() ?: 0f
            else -> 0f
        }
    }
}
