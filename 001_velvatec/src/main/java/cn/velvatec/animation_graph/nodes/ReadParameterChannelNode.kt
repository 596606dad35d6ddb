/*
 * Gathers several graph parameters into one name-to-value map, taken either from an explicit name
 * list or from every declared parameter that matches a prefix.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

/**
 * Reads a channel of graph parameters as one map value.
 */
class ReadParameterChannelNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val prefix = inputString("prefix", context)
        // Null and blank entries are dropped, so a list holding only blanks counts as empty.
        val requestedNames = inputAnyList("names", context)
            .mapNotNull { it?.toString()?.takeIf { value -> value.isNotBlank() } }
        val names = requestedNames.ifEmpty {
            // This is used only when no requested names survive. An empty prefix matches every
            // declared parameter key.
            context.graphDefinition.parameters.keys.filter { prefix.isEmpty() || it.startsWith(prefix) }
        }
        val values = names.associateWith { context.getGraphParameter(it) }
        return NodeOutput.fromAny(values)
    }
}
