/*
 * Multiplies two floats, taking each from the connected input "a" or "b", or from the same-named
 * parameter (default 0) when that input or its float value is null.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

class MultiplyNode : NodeInstance() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val a = getInputOrNull("a")?.floatValue ?: getFloatParameter("a", 0.0f, context)
        val b = getInputOrNull("b")?.floatValue ?: getFloatParameter("b", 0.0f, context)
        return NodeOutput.fromFloat(a * b)
    }
}
