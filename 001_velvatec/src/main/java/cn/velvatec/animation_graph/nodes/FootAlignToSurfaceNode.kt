/*
 * Builds a transform that sits on a surface and is rotated to match it. The rotation comes from a
 * frame built from the surface normal and a forward hint, defaulting to +Z. The surface position
 * replaces the input position when a surface is given, while the transform's other fields are
 * kept.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.TransformData
import cn.velvatec.animation_graph.execution.GraphContext
import net.minecraft.world.phys.Vec3

class FootAlignToSurfaceNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val inputTransform = inputTransform(
            "transform",
            context,
            TransformData(position = inputVec3("position", context))
        )
        val surface = inputSurface("surface", context)
        // Without a surface, the normal input is used instead, defaulting to world up (0, 1, 0).
        val normal = surface?.normal ?: inputVec3("normal", context, Vec3(0.0, 1.0, 0.0))
        val forwardHint = inputVec3("forward", context, Vec3(0.0, 0.0, 1.0))
        val frame = buildSurfaceFrame(normal, forwardHint)
        val aligned = inputTransform.copy(
            position = surface?.position ?: inputTransform.position,
            rotation = quatFromAxes(
                frame["tangent"] as Vec3,
                frame["normal"] as Vec3,
                frame["binormal"] as Vec3
            )
        )
        return NodeOutput.fromAny(aligned)
    }
}
