/*
 * Looks up a value in a map or list table by key and returns a default when the lookup fails. Each
 * of the table, key and default values comes from its input port, or from the same-named parameter
 * when the input is absent or null.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

class TableGetNode : NodeInstance() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val table = UpdateNodeSupport.readAny(getInputOrNull("table")) ?: getParameter("table", context)
        val key = UpdateNodeSupport.readAny(getInputOrNull("key")) ?: getParameter("key", context)
        val default = UpdateNodeSupport.readAny(getInputOrNull("default")) ?: getParameter("default", context)

        // Map lookups use the key's string form, so the key 3 looks up "3". A present key holding
        // null also yields the default.
        val value = when (table) {
            is Map<*, *> -> table[key?.toString()] ?: default
            is List<*> -> {
                // The key "2" selects index 2. A non-numeric, negative or out-of-range key, or a
                // null element, yields the default.
                val index = key?.toString()?.toIntOrNull()
                if (index != null) table.getOrNull(index) ?: default else default
            }
            else -> default
        }
        return NodeOutput.fromAny(value)
    }

    companion object {
        val INPUT_PORTS = listOf(
            PortDefinition("table", GraphDataType.ANY),
            PortDefinition("key", GraphDataType.ANY),
            PortDefinition("default", GraphDataType.ANY),
        )

        val OUTPUT_PORTS = listOf(
            PortDefinition("value", GraphDataType.ANY),
        )
    }
}
