/*
 * Smooths a path by running "iterations" passes of neighbour averaging, defaulting to 1 and
 * clamped to 0..8. Each pass reads only the list from the previous pass, so points moved earlier
 * in a pass do not affect later ones. All other path and point fields survive through copy.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PathData
import cn.velvatec.animation_graph.data.PathPointData
import cn.velvatec.animation_graph.execution.GraphContext

class PathSmoothNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val path = inputPath("path", context)
        val iterations = inputInt("iterations", context, 1).coerceIn(0, 8)
        var points = path.points
        repeat(iterations) {
            val current = points
            // Endpoints stay fixed; inner points move to the average of themselves and their neighbours.
            points = current.mapIndexed { index, point ->
                if (index == 0 || index == current.lastIndex) {
                    point
                } else {
                    // For example, y values 0, 0 and 3 at the previous, current and next index
                    // give a smoothed y of 1.0.
                    val smoothed = current[index - 1].pointWorld
                        .add(point.pointWorld)
                        .add(current[index + 1].pointWorld)
                        .scale(1.0 / 3.0)
                    point.copy(pointWorld = smoothed)
                }
            }
        }
        return NodeOutput.fromAny(path.copy(points = points))
    }
}
