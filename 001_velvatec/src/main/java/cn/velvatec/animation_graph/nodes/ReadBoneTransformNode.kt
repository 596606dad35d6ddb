package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.TransformData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.tools.util.math.RotationMath

/**
 * Read a bone transform from the input pose.
 *
 * Inputs:
 * - `pose` (pose): pose to read from; without it a default transform is returned
 * - `boneName`/`bone_name` (string): bone key to read
 * - `space` (string): optional target space (`local`/`component`)
 *
 * Output: `TransformData` for the specified bone.
 */
class ReadBoneTransformNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // Without a connected pose the output is a default TransformData, not null.
        val pose = getInputOrNull("pose")?.pose ?: return NodeOutput.fromAny(TransformData())
        // bone_name takes precedence over boneName.
        val boneName = inputString("bone_name", context, inputString("boneName", context))
        // When no space is requested, the pose's current space is kept, lowercased.
        val targetSpace = inputString("space", context, pose.space.name.lowercase())
        val model = context.modelController.model
        val origin = model?.origin

        // Conversion happens only when the model has an origin. An unknown space string, or a
        // missing origin, returns the pose unchanged while still labelling it with targetSpace.
        val converted = when {
            targetSpace.equals("component", ignoreCase = true) && origin != null -> pose.toComponentSpace(origin)
            targetSpace.equals("local", ignoreCase = true) && origin != null -> pose.toLocalSpace(origin)
            else -> pose
        }

        // An unknown bone yields default key data instead of failing.
        val keyData = converted.getBoneTransform(boneName) ?: AnimationPlaybackKeyData()
        // Key data stores Euler rotation, and TransformData carries a quaternion.
        val quaternion = RotationMath.eulerToQuaternion(keyData.rotation)
        return NodeOutput.fromAny(
            TransformData(
                position = keyData.position,
                rotation = quaternion,
                scale = keyData.scale,
                space = targetSpace,
            )
        )
    }
}
