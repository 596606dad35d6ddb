/*
 * Outputs the first element of the `items` input, or a fallback when there is none. The fallback
 * is the `fallback` input, or the `fallback` parameter when that input reads as null.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

open class ListFirstNode : NodeInstance() {
    companion object {
        val INPUT_PORTS: List<PortDefinition> =
            listOf(
                PortDefinition("items", GraphDataType.ANY, false),
                PortDefinition("fallback", GraphDataType.ANY, false),
            )

        val OUTPUT_PORTS: List<PortDefinition> =
            listOf(
                PortDefinition("value", GraphDataType.ANY, false),
            )
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val items = UpdateNodeSupport.asList(getInputOrNull("items"))
        val fallback = UpdateNodeSupport.readAny(getInputOrNull("fallback")) ?: getParameter("fallback", context)
        // A null first element also yields the fallback, since the elvis operator treats it the
        // same as an empty list.
        return NodeOutput.fromAny(items.firstOrNull() ?: fallback)
    }
}
