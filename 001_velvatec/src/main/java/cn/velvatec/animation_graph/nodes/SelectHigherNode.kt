/*
 * Outputs the larger of two floats, each read from its input port or from a parameter of the same
 * name.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

/** 两个浮点值中取较大值。 */
class SelectHigherNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // The connected input wins when it reads as non-null, otherwise the parameter is used. A
        // value that cannot be coerced becomes 0, so comparing -3 with an unset side yields 0.
        val a = UpdateNodeSupport.coerceFloat(UpdateNodeSupport.readAny(getInputOrNull("a")) ?: getParameter("a", context), 0f)
        val b = UpdateNodeSupport.coerceFloat(UpdateNodeSupport.readAny(getInputOrNull("b")) ?: getParameter("b", context), 0f)
        return NodeOutput.fromFloat(maxOf(a, b))
    }

    companion object {
        /**
         * Port lists declare two FLOAT inputs, a and b, and one FLOAT output, result.
         */
        val INPUT_PORTS = listOf(
            PortDefinition("a", GraphDataType.FLOAT, false),
            PortDefinition("b", GraphDataType.FLOAT, false)
        )

        val OUTPUT_PORTS = listOf(
            PortDefinition("result", GraphDataType.FLOAT, false)
        )
    }
}
