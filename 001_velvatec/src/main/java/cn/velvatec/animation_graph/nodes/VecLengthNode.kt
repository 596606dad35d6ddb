/*
 * Outputs the Euclidean length of the "vector" input as a float, so (3, 4, 0) gives 5.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

class VecLengthNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromFloat(inputVec3("vector", context).length().toFloat())
    }
}
