/*
 * Turns a value into parameter-write commands during the update pass. onUpdateEvaluate takes the
 * "value" input, or the "value" parameter when no input is read, and emits
 * GraphCommand.WriteParameter through the update context's command sink. A map value is written
 * entry by entry, limited to the "names" parameter when that is given. Any other value is written
 * once under the "name" parameter. Plain evaluation emits nothing and outputs an empty map.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import cn.velvatec.animation_graph.instance.NodeInstance

class GraphParamWriteNode : NodeInstance() {
    companion object {
        val INPUT_PORTS = listOf(
            PortDefinition("value", GraphDataType.ANY, false)
        )
        val OUTPUT_PORTS = listOf(
            PortDefinition("value", GraphDataType.ANY, false)
        )
    }

    override val capabilities = setOf(NodeCapability.UPDATE_COMMAND)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(emptyMap<String, Any?>())

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val value = UpdateNodeSupport.readAny(getInputOrNull("value")) ?: getParameter("value", context)
        // A list is stringified element by element; a string such as "a, ,b" becomes ["a", "b"]
        // because each piece is trimmed and blanks are dropped; any other type gives no names.
        val names = when (val raw = getParameter("names", context)) {
            is List<*> -> raw.map { it.toString() }
            is String -> raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            else -> emptyList()
        }
        if (value is Map<*, *>) {
            val map = value.entries.associate { it.key.toString() to it.value }
            // With no names every key is written; a listed name missing from the map still emits a
            // write, carrying null from map[name].
            val targets = if (names.isEmpty()) map.keys else names
            targets.forEach { name ->
                updateContext.commandSink.emit(GraphCommand.WriteParameter(name, map[name]))
            }
            return NodeOutput.fromAny(map)
        }
        // A non-map value is written only when "name" coerces to a non-empty string, but it is
        // passed through as output either way.
        val single = UpdateNodeSupport.coerceString(getParameter("name", context))
        if (single.isNotEmpty()) {
            updateContext.commandSink.emit(GraphCommand.WriteParameter(single, value))
        }
        return NodeOutput.fromAny(value)
    }
}
