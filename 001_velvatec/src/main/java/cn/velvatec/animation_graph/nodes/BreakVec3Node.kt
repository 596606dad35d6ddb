/*
 * Splits a vector input into an ordered map of its x, y and z components, each narrowed to Float,
 * as the node's output.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

class BreakVec3Node : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val vector = inputVec3("vector", context)
        return NodeOutput.fromAny(
            linkedMapOf(
                "x" to vector.x.toFloat(),
                "y" to vector.y.toFloat(),
                "z" to vector.z.toFloat()
            )
        )
    }
}
