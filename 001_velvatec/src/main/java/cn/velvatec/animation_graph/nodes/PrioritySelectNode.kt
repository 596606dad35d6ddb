/*
 * Picks the active item with the highest priority, breaking ties by the larger source string, or
 * returns the fallback input when no item is active.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

class PrioritySelectNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val items = inputAnyList("items", context)
        // An item with no active key counts as active.
        val active = items.filter { UpdateNodeSupport.coerceBoolean(coerceMap(it)["active"], true) }
        val selected = active.maxWithOrNull(
            compareBy<Any?> { UpdateNodeSupport.coerceInt(coerceMap(it)["priority"], 0) }
                .thenBy { coerceMap(it)["source"]?.toString().orEmpty() },
        ) ?: inputAny("fallback", context)
        return NodeOutput.fromAny(selected)
    }
}
