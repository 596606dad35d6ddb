/*
 * Filters the `items` input list in one of several modes chosen by the `mode` parameter and
 * outputs the kept items as a new list. The `expected`, `min` and `max` values each come from the
 * input of that name, or from the parameter of that name when the input reads as null. Map-based
 * modes look up the `key` parameter in each item.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

open class ListFilterNode : NodeInstance() {
    companion object {
        val INPUT_PORTS: List<PortDefinition> =
            listOf(
                PortDefinition("items", GraphDataType.ANY, false),
                PortDefinition("expected", GraphDataType.ANY, false),
                PortDefinition("min", GraphDataType.ANY, false),
                PortDefinition("max", GraphDataType.ANY, false),
            )

        val OUTPUT_PORTS: List<PortDefinition> =
            listOf(
                PortDefinition("items", GraphDataType.ANY, false),
            )
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val items = UpdateNodeSupport.asList(getInputOrNull("items"))
        // The mode is upper-cased, so matching ignores case. An unrecognised mode, like the
        // default, keeps maps whose key value coerces to true.
        val mode = getStringParameter("mode", "MAP_KEY_BOOLEAN_TRUE", context).uppercase()
        val key = getStringParameter("key", "", context)
        val expected = UpdateNodeSupport.readAny(getInputOrNull("expected")) ?: getParameter("expected", context)
        val min = UpdateNodeSupport.readAny(getInputOrNull("min")) ?: getParameter("min", context)
        val max = UpdateNodeSupport.readAny(getInputOrNull("max")) ?: getParameter("max", context)
        val filtered =
            items.filter { item ->
                when (mode) {
                    "NOT_NULL" -> item != null
                    "BOOLEAN_TRUE" -> UpdateNodeSupport.coerceBoolean(item)
                    "MAP_KEY_EQUALS" -> (item as? Map<*, *>).let { map -> UpdateNodeSupport.compareValues(map?.get(key), expected) == 0 }
                    "MAP_KEY_GREATER_OR_EQUAL" -> (item as? Map<*, *>).let { map -> (UpdateNodeSupport.compareValues(map?.get(key), expected ?: min) ?: -1) >= 0 }
                    "MAP_KEY_IN_RANGE" -> (item as? Map<*, *>).let { map ->
                        val value = map?.get(key)
                        // A missing bound passes. A value that cannot be compared fails any bound
                        // that is set, because null maps to -1 for the lower bound and 1 for the
                        // upper.
                        val lowerOk = min == null || (UpdateNodeSupport.compareValues(value, min) ?: -1) >= 0
                        val upperOk = max == null || (UpdateNodeSupport.compareValues(value, max) ?: 1) <= 0
                        lowerOk && upperOk
                    }
                    else -> UpdateNodeSupport.coerceBoolean((item as? Map<*, *>)?.get(key))
                }
            }
        return NodeOutput.fromAny(filtered)
    }
}
