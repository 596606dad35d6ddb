package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.tools.util.math.RotationMath

/**
 * Blends one bone's local transform toward the transform given by `target`.
 *
 * The bone's current key (or an identity key if the pose has none) is lerped
 * toward `target` by `alpha`, clamped to [0, 1].
 */
class PreserveWorldTransformNode : PrimitiveNode() {

    /**
     * Rotation is stored as Euler angles in the key, so the target quaternion is converted before
     * blending.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // "pose" takes priority over "inputPose"; without either, or without a pose, the output is
        // empty.
        val input = getInputOrNull("pose") ?: getInputOrNull("inputPose") ?: return NodeOutput.empty()
        val pose = input.pose ?: return NodeOutput.empty()
        // "bone_name" wins over "boneName", which is used only as its default.
        val boneName = inputString("bone_name", context, inputString("boneName", context))
        val desired = inputTransform("target", context)
        // Alpha defaults to 1, so by default the bone takes the target transform fully.
        val alpha = inputFloat("alpha", context, 1f).coerceIn(0f, 1f)
        val original = pose.getBoneTransform(boneName) ?: AnimationPlaybackKeyData()
        val desiredLocal = AnimationPlaybackKeyData(
            desired.position,
            RotationMath.quaternionToEuler(desired.rotation),
            desired.scale
        )
        // Playback data is copied from the input so timing survives the pose change.
        return pose
            .withBoneTransform(boneName, original.lerp(desiredLocal, alpha.toDouble()))
            .let { NodeOutput.fromPose(it).withPlaybackFrom(input) }
    }
}
