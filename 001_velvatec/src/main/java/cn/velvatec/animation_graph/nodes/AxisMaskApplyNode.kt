/*
 * Zeroes each component of the "vector" input whose axis flag in the mask is false. The mask is
 * used directly if it is already a RootMotionAxisMask, or else decoded from a map.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.root_motion.policy.RootMotionAxisMask
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import net.minecraft.world.phys.Vec3

class AxisMaskApplyNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val rawMask = inputAny("mask", context)
        // Missing map keys take the defaults x true, y false, z true and yaw true. So an empty or
        // non-map input keeps only x and z.
        val mask = rawMask as? RootMotionAxisMask
            ?: RootMotionAxisMask(
                x = UpdateNodeSupport.coerceBoolean(coerceMap(rawMask)["x"], true),
                y = UpdateNodeSupport.coerceBoolean(coerceMap(rawMask)["y"], false),
                z = UpdateNodeSupport.coerceBoolean(coerceMap(rawMask)["z"], true),
                yaw = UpdateNodeSupport.coerceBoolean(coerceMap(rawMask)["yaw"], true),
            )
        val vector = inputVec3("vector", context)
        // The yaw flag is read but has no effect on this output.
        return NodeOutput.fromVector3(
            Vec3(
                if (mask.x) vector.x else 0.0,
                if (mask.y) vector.y else 0.0,
                if (mask.z) vector.z else 0.0,
            ),
        )
    }
}
