/*
 * Samples a cubic Bézier curve into a PathData whose points carry evenly spaced t values from 0 to
 * 1.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PathData
import cn.velvatec.animation_graph.data.PathPointData
import cn.velvatec.animation_graph.execution.GraphContext
import net.minecraft.world.phys.Vec3

class BezierSegmentNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // Control points fall back in this way: p0 to "start", p1 to p0, and both p2 and p3 to
        // "end". The fallback inputs are read even when the primary port is set.
        val p0 = inputVec3("p0", context, inputVec3("start", context))
        val p1 = inputVec3("p1", context, p0)
        val p2 = inputVec3("p2", context, inputVec3("end", context))
        val p3 = inputVec3("p3", context, inputVec3("end", context))
        // Defaults to 8 samples. The floor of 2 keeps the divisor sampleCount - 1 above zero.
        val sampleCount = inputInt("samples", context, 8).coerceAtLeast(2)
        val points = (0 until sampleCount).map { index ->
            val t = index / (sampleCount - 1).toDouble()
            val omt = 1.0 - t
            // Bernstein weighting: t = 0 yields exactly p0 and t = 1 yields exactly p3.
            val point = p0.scale(omt * omt * omt)
                .add(p1.scale(3.0 * omt * omt * t))
                .add(p2.scale(3.0 * omt * t * t))
                .add(p3.scale(t * t * t))
            PathPointData(t = t.toFloat(), pointWorld = point)
        }
        return NodeOutput.fromAny(PathData(points = points))
    }
}
