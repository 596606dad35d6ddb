/*
 * Builds a quaternion from three basis axes.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import net.minecraft.world.phys.Vec3

class QuatFromAxesNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // Each axis is read from its axis input, else from tangent, normal or binormal, else from
        // the matching unit axis.
        val quat = quatFromAxes(
            xAxis = inputVec3("x_axis", context, inputVec3("tangent", context, Vec3(1.0, 0.0, 0.0))),
            yAxis = inputVec3("y_axis", context, inputVec3("normal", context, Vec3(0.0, 1.0, 0.0))),
            zAxis = inputVec3("z_axis", context, inputVec3("binormal", context, Vec3(0.0, 0.0, 1.0))),
        )
        return NodeOutput.fromAny(quat)
    }
}
