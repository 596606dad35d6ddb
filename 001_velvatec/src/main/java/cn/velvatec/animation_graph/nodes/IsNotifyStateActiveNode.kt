/*
 * Outputs a boolean: whether the animation controller reports the notify state named by the string
 * input `name` as active.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

class IsNotifyStateActiveNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val name = inputString("name", context)
        return NodeOutput.fromBoolean(context.animController.isNotifyStateActive(name))
    }
}
