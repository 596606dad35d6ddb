/*
 * Outputs the straight-line distance between vector inputs a and b as a float, computed by
 * Vec3.distanceTo in double precision.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

class VecDistanceNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromFloat(
            inputVec3("a", context).distanceTo(inputVec3("b", context)).toFloat()
        )
    }
}
