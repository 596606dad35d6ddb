/*
 * Publishes the controller's root motion configuration as a flat map with snake_case keys, in a
 * fixed key order.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

class ReadRootMotionConfigNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // The config is read again on every evaluation and is not cached by this node.
        val config = context.animController.rootMotionConfig
        // linkedMapOf keeps the insertion order of the keys. The mode is emitted as its name
        // string, not as the mode object itself.
        return NodeOutput.fromAny(
            linkedMapOf(
                "enabled" to config.enabled,
                "root_bone" to config.rootBoneName,
                "axis_mask" to config.axisMask,
                "blend_weight" to config.blendWeight,
                "rotation_scale" to config.rotationScale,
                "vanilla_movement_retention" to config.vanillaMovementRetention,
                "use_local_space" to config.useLocalSpace,
                "root_motion_mode" to config.rootMotionMode.name,
                "extracts_root_motion" to config.extractsRootMotion,
                "applies_root_motion" to config.appliesRootMotion,
                "owns_planar_movement" to config.ownsPlanarMovement,
                "owns_yaw_rotation" to config.ownsYawRotation,
            ),
        )
    }
}
