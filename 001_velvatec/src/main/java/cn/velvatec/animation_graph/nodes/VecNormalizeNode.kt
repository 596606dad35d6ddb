/*
 * Emits the result of normalizeSafe applied to the "vector" input, with the "fallback" input
 * passed alongside it.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

class VecNormalizeNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromVector3(
            normalizeSafe(inputVec3("vector", context), inputVec3("fallback", context))
        )
    }
}
