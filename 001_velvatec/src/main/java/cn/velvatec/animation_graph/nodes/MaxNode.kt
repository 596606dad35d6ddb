/*
 * Outputs the larger of two floats. Each comes from its wired input, or else from the parameter of
 * the same name, defaulting to 0.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

class MaxNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // Example: a unwired with no parameter, and b = -2, gives max(0, -2) = 0.
        val first = getInputOrNull("a")?.floatValue ?: getFloatParameter("a", 0f, context)
        val second = getInputOrNull("b")?.floatValue ?: getFloatParameter("b", 0f, context)
        return NodeOutput.fromFloat(maxOf(first, second))
    }
}
