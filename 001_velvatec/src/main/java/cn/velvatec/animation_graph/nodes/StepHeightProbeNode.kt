/*
 * Measures how far a surface or an obstacle top rises above a base height and marks only positive
 * rises as valid.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

class StepHeightProbeNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val obstacle = coerceMap(inputAny("obstacle", context))
        val surface = inputSurface("surface", context)
        val baseY = inputDouble("base_y", context, 0.0)
        // A surface height wins over the obstacle's top_y, and base_y is the last fallback. A
        // surface at 65.5 over a base of 64.0 gives a height of 1.5, which is valid. Falling back
        // to base_y gives 0, which is invalid.
        val targetY = surface?.heightWorld ?: UpdateNodeSupport.coerceDouble(obstacle["top_y"], baseY)
        val height = targetY - baseY
        return NodeOutput.fromAny(
            linkedMapOf(
                "height" to height,
                "valid" to (height > 0.0),
                "surface" to surface
            )
        )
    }
}
