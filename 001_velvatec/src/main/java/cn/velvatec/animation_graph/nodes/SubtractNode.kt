/*
 * Outputs a minus b. Each operand comes from its connected input when present, else from the
 * parameter of that name, defaulting to 0.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

class SubtractNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val a = getInputOrNull("a")?.floatValue ?: getFloatParameter("a", 0f, context)
        val b = getInputOrNull("b")?.floatValue ?: getFloatParameter("b", 0f, context)
        return NodeOutput.fromFloat(a - b)
    }
}
