/*
 * Outputs whether a value lies within a closed min..max range. Each operand comes from its
 * connected input, or else from its parameter.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

class FloatInRangeNode : NodeInstance() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val value = getInputOrNull("value")?.floatValue
            ?: getFloatParameter("value", 0.0f, context)
        val minValue = getInputOrNull("min")?.floatValue
            ?: getFloatParameter("min", 0.0f, context)
        val maxValue = getInputOrNull("max")?.floatValue
            ?: getFloatParameter("max", 1.0f, context)

        // Swapped bounds are reordered, so min 5 with max 2 tests 2..5. Equal bounds match only
        // that exact value.
        val minBound = minValue.coerceAtMost(maxValue)
        val maxBound = maxValue.coerceAtLeast(minValue)

        return NodeOutput.fromBoolean(value in minBound..maxBound)
    }
}
