/*
 * Outputs the dot product of vector inputs a and b, narrowed from double to float.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

class VecDotNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromFloat(
            inputVec3("a", context).dot(inputVec3("b", context)).toFloat()
        )
    }
}
