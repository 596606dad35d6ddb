/*
 * Returns the unit direction of the path segment that holds the clamped progress. That segment is
 * the first point pair whose second point's t is at least the progress.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

import net.minecraft.world.phys.Vec3

class PathTangentNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val path = inputPath("path", context)
        val progress = inputFloat("progress", context).coerceIn(0.0f, 1.0f)
        if (path.points.size < 2) {
            return NodeOutput.fromVector3(Vec3.ZERO)
        }
        // When no t reaches the progress, indexOfFirst returns -1, which is raised to 0, so the
        // first segment is used.
        val index = path.points.zipWithNext().indexOfFirst { (_, next) -> progress <= next.t }.coerceAtLeast(0)
        val start = path.points[index]
        val end = path.points[(index + 1).coerceAtMost(path.points.lastIndex)]
        return NodeOutput.fromVector3(end.pointWorld.subtract(start.pointWorld).normalizeSafe())
    }
}
