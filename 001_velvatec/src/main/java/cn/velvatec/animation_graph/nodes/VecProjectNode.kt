/*
 * Evaluates to the vector3 that vecProject returns for the "vector" and "onto" inputs, both read
 * from the graph context.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

class VecProjectNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromVector3(
        vecProject(
            inputVec3("vector", context),
            inputVec3("onto", context)
        )
    )
}
