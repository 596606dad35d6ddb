/*
 * Builds a new table from the table, key and value inputs, each read from its connected input and
 * falling back to the node parameter of the same name when that read gives null. A Map is copied
 * with every key turned into a string before the key is written, a List is copied and padded up to
 * the index, and any other table yields a one-entry map, so the incoming collection itself is
 * never mutated.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

/**
 * 表写入节点。
 *
 * 输入 `table/key/value`，输出更新后的新表：
 * - 若 `table` 为 Map，写入/覆盖 `key` 对应字段；
 * - 若 `table` 为 List，按下标写入（不足时自动补空）；
 * - 其他类型时返回仅包含该键值对的新 Map。
 */
class TableSetNode : NodeInstance() {
    companion object {
        val INPUT_PORTS = listOf(
            PortDefinition("table", GraphDataType.ANY, false),
            PortDefinition("key", GraphDataType.ANY, false),
            PortDefinition("value", GraphDataType.ANY, false)
        )

        val OUTPUT_PORTS = listOf(
            PortDefinition("table", GraphDataType.ANY, false)
        )
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val table = UpdateNodeSupport.readAny(getInputOrNull("table")) ?: getParameter("table", context)
        val key = UpdateNodeSupport.readAny(getInputOrNull("key")) ?: getParameter("key", context)
        val value = UpdateNodeSupport.readAny(getInputOrNull("value")) ?: getParameter("value", context)
        return NodeOutput.fromAny(
            when (table) {
                is Map<*, *> -> table.entries.associate { (entryKey, entryValue) -> entryKey.toString() to entryValue }
                    .toMutableMap()
                    .apply {
                        // A null key leaves the copied map as it is, so the output then differs
                        // from the input only in its keys now being strings.
                        if (key != null) {
                            // Because existing keys were stringified first, an integer key 1 and a
                            // string key "1" land on the same entry, and this write replaces it.
                            put(key.toString(), value)
                        }
                    }
                is List<*> -> table.toMutableList().apply {
                    // Non-numeric keys and negative indexes such as "-1" return the copied list
                    // unchanged.
                    val index = key?.toString()?.toIntOrNull()
                    if (index != null && index >= 0) {
                        // Pads with nulls until the index exists: a 2-element list with key "4"
                        // grows to 5 elements, indexes 2 and 3 null, then index 4 takes the value.
                        while (size <= index) add(null)
                        set(index, value)
                    }
                }
                else -> linkedMapOf(key?.toString().orEmpty() to value)
            }
        )
    }
}
