/*
 * Builds a PathData from the points input. When that input yields no points, it falls back to
 * optional start and end vectors, tagged t = 0 and t = 1. The space input defaults to the space of
 * the incoming path.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PathData
import cn.velvatec.animation_graph.data.PathPointData
import cn.velvatec.animation_graph.execution.GraphContext

/**
 * Wraps sampled path points into a reusable [PathData] value.
 */
class MakePathNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val inputPath = coercePathData(inputAny("points", context))
        // With only one of start and end wired, the path has a single point at t = 0. With neither
        // wired, the path is empty.
        val points = when {
            inputPath.points.isNotEmpty() -> inputPath.points
            else -> listOfNotNull(
                inputVec3OrNull("start", context),
                inputVec3OrNull("end", context)
            ).mapIndexed { index, point ->
                PathPointData(if (index == 0) 0.0f else 1.0f, point)
            }
        }

        // Spread the points evenly when none of them carries its own parameter.
        val finalPoints = if (points.size > 1 && points.all { it.t == 0.0f }) {
            // Example: three points all at t = 0 become t = 0, 0.5 and 1. A single point is left
            // alone because size - 1 would be zero.
            points.mapIndexed { index, point ->
                point.copy(t = index.toFloat() / (points.size - 1))
            }
        } else {
            points
        }

        return NodeOutput.fromAny(
            PathData(
                points = finalPoints,
                space = inputString("space", context, inputPath.space)
            )
        )
    }
}
