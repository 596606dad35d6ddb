/*
 * Sorts the `items` input list and outputs the result as a new list. Each element is paired with
 * its original index, and a sort value is extracted per element from `mode` and `key`. Sort values
 * are compared with UpdateNodeSupport.compareValues, and the index breaks ties.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

/**
 * 列表排序节点。
 *
 * MAP_KEY_STRING / MAP_KEY_NUMERIC 模式按 Map 中 key 对应的值排序（非 Map 元素视为 null），
 * 其他模式按元素自身排序；比较结果相等时保持输入顺序。
 */
open class ListSortNode : NodeInstance() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val items = UpdateNodeSupport.asList(getInputOrNull("items"))
        // The mode is upper-cased, so "map_key_string" also matches. Any mode other than the two
        // MAP_KEY values sorts by the element itself.
        val mode = getStringParameter("mode", "MAP_KEY_NUMERIC", context).uppercase()
        val key = getStringParameter("key", "", context)
        val descending = getBooleanParameter("descending", false, context)
        val sorted = items.withIndex()
            .sortedWith(Comparator { left, right ->
                val leftValue = extractSortValue(left.value, mode, key)
                val rightValue = extractSortValue(right.value, mode, key)
                // When compareValues returns null, the pair counts as equal and falls through to
                // the index tie-break.
                val compare = UpdateNodeSupport.compareValues(leftValue, rightValue) ?: 0
                // On a tie the lower original index wins: two elements whose key value is 3, at
                // indices 0 and 2, come out 0 then 2.
                val stable = if (compare == 0) left.index.compareTo(right.index) else compare
                // Negating the combined result reverses both the value order and the index
                // tie-break.
                if (descending) -stable else stable
            })
            .map { it.value }
        return NodeOutput.fromAny(sorted)
    }

    private fun extractSortValue(
        item: Any?,
        mode: String,
        key: String
    ): Any? {
        // Both MAP_KEY modes extract the value the same way. A non-Map element, or a map without
        // the key, yields null.
        return when (mode) {
            "MAP_KEY_STRING", "MAP_KEY_NUMERIC" -> (item as? Map<*, *>)?.get(key)
            else -> item
        }
    }

    companion object {
        /**
         * The input and output ports share the name `items` and the type ANY.
         */
        val INPUT_PORTS = listOf(PortDefinition("items", GraphDataType.ANY, false))
        val OUTPUT_PORTS = listOf(PortDefinition("items", GraphDataType.ANY, false))
    }
}
