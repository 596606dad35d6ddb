/*
 * Clamps a value to a range. Value, min and max each come from a connected input when there is
 * one, otherwise from parameters that default to 0, 0 and 1.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

/**
 * 范围限定节点。
 *
 * 输入包含 `value`、`min`、`max` 三个 Float；输出 `[min, max]` 范围内的 Float。如果用户交换了
 * min/max，本节点会自动排序。
 */
class ClampNode : NodeInstance() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val value = getInputOrNull("value")?.floatValue ?: getFloatParameter("value", 0.0f, context)
        val min = getInputOrNull("min")?.floatValue ?: getFloatParameter("min", 0.0f, context)
        val max = getInputOrNull("max")?.floatValue ?: getFloatParameter("max", 1.0f, context)
        // Ordering the bounds keeps coerceIn from throwing when min exceeds max: min 5 with max 2
        // gives the range [2, 5].
        val lower = min.coerceAtMost(max)
        val upper = max.coerceAtLeast(min)
        return NodeOutput.fromFloat(value.coerceIn(lower, upper))
    }
}
