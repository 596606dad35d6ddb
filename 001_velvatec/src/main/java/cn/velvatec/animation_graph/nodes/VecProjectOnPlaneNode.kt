/*
 * Evaluates to the vector3 that vecProjectOnPlane returns for the "vector" input and the "normal"
 * input, with world up (0, 1, 0) passed as the normal's default.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import net.minecraft.world.phys.Vec3

class VecProjectOnPlaneNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromVector3(
        vecProjectOnPlane(
            inputVec3("vector", context),
            inputVec3("normal", context, Vec3(0.0, 1.0, 0.0))
        )
    )
}
