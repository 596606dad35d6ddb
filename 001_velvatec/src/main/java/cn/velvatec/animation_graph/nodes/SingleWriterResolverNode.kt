/*
 * Reduces writer entries to one winner per scope and reports scopes that had more than one active
 * writer.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

/**
 * 单写者解析节点。
 *
 * 用于在多个候选数据中，按范围分组并只保留一个最终写者。
 */
class SingleWriterResolverNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // An entry without an active flag counts as active.
        val writers = inputAnyList("writers", context)
            .filter { UpdateNodeSupport.coerceBoolean(coerceMap(it)["active"], true) }

        val grouped = writers.groupBy {
            val item = coerceMap(it)
            // Entries without a scope fall into the node's scope input, which defaults to
            // "default".
            item["scope"]?.toString() ?: inputString("scope", context, "default")
        }

        // 每组按优先级取最高者，优先级相同时按来源名排序
        val winners = grouped.mapValues { (_, items) ->
            items.maxWithOrNull(
                compareBy<Any?> { UpdateNodeSupport.coerceInt(coerceMap(it)["priority"], 0) }
                    .thenBy { coerceMap(it)["source"]?.toString() ?: "" }
            )
        }.filterValues { it != null }

        // Every scope with two or more active writers counts as a conflict, even when priorities
        // differ, and lists all its sources.
        val conflicts = grouped.filterValues { it.size > 1 }
            .mapValues { (_, items) -> items.map { coerceMap(it)["source"]?.toString() ?: "" } }

        return NodeOutput.fromAny(
            linkedMapOf(
                "winners" to winners,
                "conflict_count" to conflicts.size,
                "conflicts" to conflicts
            )
        )
    }
}
