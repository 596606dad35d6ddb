/*
 * Produces a copy of the input path with one point appended and every point's t rewritten.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PathData
import cn.velvatec.animation_graph.data.PathPointData
import cn.velvatec.animation_graph.execution.GraphContext

/**
 * 路径点累加节点。
 *
 * 追加路径点后，按 `i / (size - 1)` 把所有点的 `progress` 重新均匀归一化。
 */
class AppendPathPointNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val path = inputPath("path", context)
        // A value on "point" that coerces to a path point wins; otherwise a point is built from
        // "point_world" and the optional "normal_world".
        val point = coercePathPointData(inputAny("point", context))
            ?: PathPointData(
                pointWorld = inputVec3("point_world", context),
                normalWorld = inputVec3OrNull("normal_world", context),
            )
        val rawPoints = path.points + point
        // A lone point keeps its own t, because size - 1 would be zero. For three points the t
        // values become 0, 0.5 and 1.
        val rebuilt = if (rawPoints.size <= 1) {
            rawPoints
        } else {
            rawPoints.mapIndexed { index, item ->
                item.copy(t = index.toFloat() / (rawPoints.size - 1).toFloat())
            }
        }
        return NodeOutput.fromAny(path.copy(points = rebuilt))
    }
}
