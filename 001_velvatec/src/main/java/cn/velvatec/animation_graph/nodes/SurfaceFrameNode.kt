/*
 * Builds a surface coordinate frame from a normal and a forward direction, then adds a rotation
 * quaternion made from that frame's tangent, normal and binormal axes to the output map.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.SurfaceHitData
import cn.velvatec.animation_graph.execution.GraphContext
import net.minecraft.world.phys.Vec3

class SurfaceFrameNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val surface = inputSurface("surface", context)
        // A connected surface hit's normal takes priority over the "normal" input, which defaults
        // to world up (+Y).
        val normal = surface?.normal ?: inputVec3("normal", context, Vec3(0.0, 1.0, 0.0))
        val forward = inputVec3("forward", context, Vec3(0.0, 0.0, 1.0))
        val frame = buildSurfaceFrame(normal, forward)
        val tangent = frame["tangent"] as Vec3
        val axisNormal = frame["normal"] as Vec3
        val binormal = frame["binormal"] as Vec3
        return NodeOutput.fromAny(frame + mapOf("rotation" to quatFromAxes(tangent, axisNormal, binormal)))
    }
}
