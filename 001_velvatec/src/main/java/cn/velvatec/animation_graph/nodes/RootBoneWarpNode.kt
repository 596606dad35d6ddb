/*
 * Moves one bone of the incoming pose toward a target position by a blend factor, and passes
 * playback data on from the input. The bone defaults to "root". A missing pose input, or an input
 * without a pose, gives empty output.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.execution.GraphContext
import net.minecraft.world.phys.Vec3

/**
 * 根骨骼扭曲 — 接收 Pose → 修改根骨骼位置 → 输出 Pose。
 * 支持 alpha 混合。
 */
class RootBoneWarpNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // The "pose" input is preferred; "inputPose" is used only when "pose" is absent.
        val poseInput = getInputOrNull("pose") ?: getInputOrNull("inputPose") ?: return NodeOutput.empty()
        val inputPose: PoseData = poseInput.pose ?: return NodeOutput.empty()

        val boneName = inputString("bone_name", context, "root")
        val targetPos: Vec3 = inputVec3("target", context)
        val alpha = inputFloat("alpha", context, 1f).coerceIn(0f, 1f)

        // If the pose lacks the bone, a default key is used as the start, and the bone is then
        // written into the output pose.
        val currentTransform = inputPose.getBoneTransform(boneName) ?: AnimationPlaybackKeyData()
        // With alpha 0.25, a bone at (0,0,0) moving toward (4,0,8) ends at (1,0,2).
        val blendedPos = currentTransform.position.lerp(targetPos, alpha.toDouble())

        // Only the position is replaced; the other fields of the transform are kept by copy.
        return NodeOutput.fromPose(inputPose.withBoneTransform(boneName, currentTransform.copy(position = blendedPos)))
            .withPlaybackFrom(poseInput)
    }
}
