/*
 * Negates one value. A connected "value" input is read as a boolean first, then as an int (nonzero
 * is true), then as a float (true only above zero). With no usable input, the "value" parameter is
 * used, defaulting to false, so the node outputs true.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

/**
 * 逻辑非节点
 */
class NotNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val input = getInputOrNull("value")
        val bool = input?.booleanValue
        val int = input?.intValue
        val float = input?.floatValue
        val value = when {
            bool != null -> bool
            int != null -> int != 0
            float != null -> float > 0.0f
            else -> getBooleanParameter("value", false, context)
        }
        return NodeOutput.fromBoolean(!value)
    }
}
