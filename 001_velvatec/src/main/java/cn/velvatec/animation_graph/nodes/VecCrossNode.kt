/*
 * Outputs the cross product a × b of the two vector inputs; the order matters, since b × a points
 * the opposite way.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

class VecCrossNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromVector3(inputVec3("a", context).cross(inputVec3("b", context)))
    }
}
