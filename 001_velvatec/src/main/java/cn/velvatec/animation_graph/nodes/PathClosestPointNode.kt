/*
 * Finds the point on a polyline path nearest to a query point by projecting the query onto every
 * segment and keeping the closest projection. The result map carries the world point, the progress
 * interpolated between the segment endpoints' t values, the segment index and the straight-line
 * distance. An empty path yields an empty map, and a single-point path returns that point
 * directly.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Query the closest point on one path to a target point.
 */
class PathClosestPointNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val path = inputPath("path", context)
        val query = inputVec3("point", context)
        if (path.points.isEmpty()) {
            return NodeOutput.fromAny(emptyMap<String, Any>())
        }
        if (path.points.size == 1) {
            val point = path.points.first().pointWorld
            return NodeOutput.fromAny(
                linkedMapOf(
                    "point" to point,
                    "progress" to path.points.first().t,
                    "segment_index" to 0,
                    "distance" to point.distanceTo(query)
                )
            )
        }

        var bestPoint = path.points.first().pointWorld
        var bestProgress = 0f
        var bestSegment = 0
        var bestDistanceSq = Double.POSITIVE_INFINITY
        for (segmentIndex in 0 until path.points.size - 1) {
            val start = path.points[segmentIndex]
            val end = path.points[segmentIndex + 1]
            val segmentVector = end.pointWorld.subtract(start.pointWorld)
            val denom = segmentVector.lengthSqr()
            // A segment with near-zero squared length uses ratio 0, so its start point stands in
            // and division by zero is avoided.
            val ratioRaw = if (denom <= 1.0e-12) {
                0.0
            } else {
                query.subtract(start.pointWorld).dot(segmentVector) / denom
            }
            // Clamping keeps the projection on the segment: a query beyond the end, with a raw
            // ratio of e.g. 1.4, snaps to the end point.
            val ratio = max(0.0, min(1.0, ratioRaw))
            val projectedPoint = start.pointWorld.add(segmentVector.scale(ratio))
            val distanceSq = projectedPoint.distanceToSqr(query)
            // Strict less-than keeps the earlier segment on ties, such as at the vertex two
            // segments share.
            if (distanceSq < bestDistanceSq) {
                bestDistanceSq = distanceSq
                bestPoint = projectedPoint
                // Progress is linear in t across the segment and clamped to 0..1; for example, t
                // values of 0.2 and 0.6 at ratio 0.5 give 0.4.
                bestProgress = (start.t + (end.t - start.t) * ratio.toFloat()).coerceIn(0f, 1f)
                bestSegment = segmentIndex
            }
        }

        return NodeOutput.fromAny(
            linkedMapOf(
                "point" to bestPoint,
                "progress" to bestProgress,
                "segment_index" to bestSegment,
                "distance" to sqrt(bestDistanceSq)
            )
        )
    }
}
