/*
 * Chooses between two floats by a boolean. Each of the three values comes from its input port or,
 * when absent, a parameter.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

/** 按条件在两个浮点值间择一输出的节点。 */
class SelectNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // An unset condition is false, so the node then outputs false_value, which defaults to 0.
        val condition = getInputOrNull("condition")?.booleanValue ?: getBooleanParameter("condition", false, context)
        val trueValue = getInputOrNull("true_value")?.floatValue ?: getFloatParameter("true_value", 0f, context)
        val falseValue = getInputOrNull("false_value")?.floatValue ?: getFloatParameter("false_value", 0f, context)
        return NodeOutput.fromFloat(if (condition) trueValue else falseValue)
    }
}
