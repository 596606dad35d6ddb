/*
 * Blends vector a toward b by alpha, which defaults to 0 and is clamped to [0, 1]. An alpha of
 * 0.25 between (0,0,0) and (4,0,0) gives (1,0,0).
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

class VecLerpNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromVector3(
            inputVec3("a", context).lerp(
                inputVec3("b", context),
                inputDouble("alpha", context, 0.0).coerceIn(0.0, 1.0)
            )
        )
    }
}
