/*
 * Turns an incoming pose and its root motion into a masked root-motion output, along with a
 * RootMotionConfig that carries the weight, vanilla movement retention, axis mask, root bone name
 * and rotation scale. Translation axes and yaw that the mask excludes are zeroed. When the node is
 * active, the root bone's motion is stripped from the pose through RootMotionPoseStripper, and
 * playback state is copied from the input. Input whose root motion an upstream node already
 * authorized passes through untouched.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.root_motion.policy.RootMotionAxisMask
import cn.velvatec.animation.root_motion.policy.RootMotionMode
import cn.velvatec.animation.root_motion.runtime.RootMotionConfig
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.util.RootMotionPoseStripper
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

class RootMotionApplyNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // Prefers the "inputPose" slot and falls back to "pose"; if neither is connected, the
        // result is an empty output.
        val input = getInputOrNull("inputPose") ?: getInputOrNull("pose") ?: return NodeOutput.empty()
        // Authorized upstream output is returned before any masking or stripping, so its pose and
        // config are not reworked here.
        if (isPrecomposedRootMotionOwned(input)) return input
        val pose = input.pose ?: return NodeOutput.empty()
        val enabled = inputBool("enabled", context, true)
        // A weight above 1 or below 0 is clamped, so 1.5 becomes 1 and -0.2 becomes 0; a weight of
        // 0 turns the node off just like enabled = false.
        val weight = inputFloat("root_motion_weight", context, 1.0f).coerceIn(0.0f, 1.0f)
        val vanillaMovementRetention = inputFloat("vanilla_movement_retention", context, 1.0f).coerceIn(0.0f, 1.0f)
        // With default inputs, x and z translation are kept while vertical translation and yaw are
        // dropped.
        val axisMask = RootMotionAxisMask(
            inputBool("axis_x", context, true),
            inputBool("axis_y", context, false),
            inputBool("axis_z", context, true),
            inputBool("axis_yaw", context, false),
        )
        val sourceRootMotion = input.rootMotion ?: RootMotionData.ZERO
        // Excluded axes are zeroed rather than scaled, so (0.3, 0.1, -0.2) with the default mask
        // becomes (0.3, 0, -0.2) with an identity rotation. The weight is not multiplied in here;
        // it travels in the config's blendWeight.
        val rootMotion = if (enabled && weight > 0.0f) {
            RootMotionData(
                Vec3(
                    if (axisMask.x) sourceRootMotion.translation.x else 0.0,
                    if (axisMask.y) sourceRootMotion.translation.y else 0.0,
                    if (axisMask.z) sourceRootMotion.translation.z else 0.0,
                ),
                if (axisMask.yaw) sourceRootMotion.rotation else Quaternionf(),
                1.0f,
                sourceRootMotion.blendWeight,
                axisMask,
            )
        } else {
            // When inactive, the output carries zero motion with an empty mask instead of the
            // source motion.
            RootMotionData.ZERO.copy(mask = RootMotionAxisMask.NONE)
        }
        // A blank root bone input falls back to "root", the same as the default.
        val rootBoneName = inputString("root_bone", context, "root").ifBlank { "root" }
        // Only finite, non-negative scales are accepted; anything else falls back to 1.
        val rotationScale = inputFloat("rotation_scale", context, 1.0f)
            .takeIf { it.isFinite() && it >= 0.0f }?.toDouble() ?: 1.0
        // An active node always uses RootMotionMode.EVERYTHING; only the enabled/weight test
        // selects between the two modes.
        val mode = if (enabled && weight > 0.0f) RootMotionMode.EVERYTHING else RootMotionMode.NONE
        val config = RootMotionConfig(
            enabled = enabled && weight > 0.0f,
            rootBoneName = rootBoneName,
            axisMask = axisMask,
            blendWeight = weight.toDouble(),
            rotationScale = rotationScale,
            rootMotionMode = mode,
            vanillaMovementRetention = vanillaMovementRetention.toDouble(),
        )
        // This flag is computed in both branches but is read only when the config is enabled.
        val stripEnabled = RootMotionPoseStripper.shouldStrip(context, true)
        val outputPose: PoseData = if (config.enabled) {
            // Stripping is given the mask, and the yaw flag is passed separately, so the pose
            // loses only the root motion that is emitted.
            RootMotionPoseStripper.stripPoseForGraph(
                pose,
                context,
                config.rootBoneName,
                axisMask,
                stripEnabled,
                axisMask.yaw,
            )
        } else {
            pose
        }
        // The pose, masked motion, active flag and config are bundled together; the config is what
        // a downstream RootMotionApplyNode would find through authorizedRootMotionConfigOf.
        val output = NodeOutput.fromPose(outputPose, rootMotion, config.enabled, config)
        return output.withPlaybackFrom(input)
    }
}

/** True when [input] already carries root motion that an upstream node authorized with its config. */
private fun isPrecomposedRootMotionOwned(input: NodeOutput): Boolean =
    NodeOutput.authorizedRootMotionConfigOf(input) != null
