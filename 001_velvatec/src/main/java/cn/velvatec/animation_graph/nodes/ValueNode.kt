/*
 * A source node that reads its "value" parameter on each evaluation and emits it as a boolean, int
 * or float NodeOutput, picking the type from the runtime value. The companion object supplies the
 * type id, a single output port and descriptive metadata.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.GraphNodeType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

class ValueNode : NodeInstance() {

    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)
    }

    /**
     * Int is tested before Number, so integers keep an int output while other numbers become
     * floats. A string is parsed as a float first, so "1" yields 1.0f. A non-numeric string yields
     * boolean true only for "true" in any case, and null or other types yield 0f.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val value = getParameter("value", context)
        return when (value) {
            is Boolean -> NodeOutput.fromBoolean(value)
            is Int -> NodeOutput.fromInt(value)
            is Number -> NodeOutput.fromFloat(value.toFloat())
            is String -> {
                val trimmed = value.trim()
                val number = trimmed.toFloatOrNull()
                if (number != null) {
                    NodeOutput.fromFloat(number)
                } else {
                    NodeOutput.fromBoolean(
                        trimmed.equals("true", ignoreCase = true) || trimmed == "1",
                    )
                }
            }
            else -> NodeOutput.fromFloat(0f)
        }
    }

    /**
     * The metadata marks this as a SOURCE node with one documented parameter, "value".
     */
    companion object {
        const val NODE_TYPE = "sparkcore:value"

        val OUTPUT_PORTS = listOf(
            PortDefinition("value", GraphDataType.FLOAT, false)
        )

        val METADATA = mapOf(
            "type" to GraphNodeType.SOURCE,
            "description" to "输出常量或绑定表达式值",
            "parameters" to mapOf(
                "value" to "常量/绑定表达式"
            )
        )
    }
}
