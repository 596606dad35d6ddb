/*
 * Computes a stride scale as target distance divided by animated distance, then clamps it to the
 * min_scale and max_scale inputs (0.5 and 2 by default). It returns the scale in a map with a
 * fixed reason string.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import kotlin.math.abs

class StrideScaleFromTargetNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val targetDistance = inputFloat("target_distance", context)
        val animatedDistance = inputFloat("animated_distance", context, 1f)
        // Avoid dividing by a near-zero animated distance.
        val scale = if (abs(animatedDistance) <= 1e-6f) {
            1f
        } else {
            targetDistance / animatedDistance
        }
        // For example, target 3 over animated 1 gives 3, which is clamped to 2. The upper clamp
        // runs last, so if min exceeds max the result is max.
        return NodeOutput.fromAny(
            linkedMapOf(
                "stride_scale" to scale.coerceAtLeast(
                    inputFloat("min_scale", context, 0.5f),
                ).coerceAtMost(
                    inputFloat("max_scale", context, 2f),
                ),
                "reason" to "target_distance",
            ),
        )
    }
}
