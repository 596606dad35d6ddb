package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.GraphPoseSpace
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import net.minecraft.world.phys.Vec3

/** The pose on "inputPose" (or "pose"), or null when neither is connected. */
internal fun NodeInstance.inputPoseOutput(): NodeOutput? = getInputOrNull("inputPose") ?: getInputOrNull("pose")

/**
 * Keeps a copy of the input pose while "capture" is true (the default) and outputs it; while
 * "capture" is false it keeps outputting the last captured pose.
 */
class PoseCacheNode : PrimitiveNode() {
    private var cached: NodeOutput? = null

    override fun onActivate() {
        // Cleared on activation so a re-entered node does not output a pose from its previous run.
        cached = null
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val input = inputPoseOutput()
        // The first pose is taken even while "capture" is false, so the output is never empty once
        // an input exists.
        if (input != null && (inputBool("capture", context, true) || cached == null)) {
            cached = input
        }
        // Until anything is captured, the output is an empty pose with zero root motion.
        return cached ?: NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
    }
}

/** The input pose in "target_space" ("local" or "component"), converted through the model's bone hierarchy. */
class PoseSpaceConvertNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val input = inputPoseOutput() ?: return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        // A pose-less output passes through untouched.
        val pose = input.pose ?: return input
        // Any value other than "local" converts to component space.
        val target = when (inputString("target_space", context, "component").trim().lowercase()) {
            "local" -> GraphPoseSpace.LOCAL
            else -> GraphPoseSpace.COMPONENT
        }
        if (pose.space == target) return input
        // Without a model there is no hierarchy to convert through, so the pose passes unchanged.
        val origin = context.modelController.model?.origin ?: return input
        val converted = if (target == GraphPoseSpace.COMPONENT) pose.toComponentSpace(origin) else pose.toLocalSpace(origin)
        // The input's root motion and its source carry over unchanged.
        return NodeOutput.fromPoseWithRootMotionSource(converted, input.rootMotion, input)
    }
}

/**
 * Changes one bone ("bone_name") of the input pose: "translation", "rotation" (radians, x/y/z)
 * and "scale" are added to the bone's own ("mode" "additive", the default) or replace them
 * ("replace"), blended in by "alpha".
 */
class ModifyBoneNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val input = inputPoseOutput() ?: return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        val pose = input.pose ?: return input
        val boneName = inputString("bone_name", context).trim()
        val alpha = unitFloat(inputFloat("alpha", context, 1f), 1f)
        // An empty bone name or an alpha of 0 returns the input as is.
        if (boneName.isEmpty() || alpha <= 0f) return input
        // A bone absent from the pose starts from a default key, so the change still adds the
        // bone.
        val original = pose.getBoneTransform(boneName) ?: AnimationPlaybackKeyData()
        val translation = inputVec3("translation", context)
        val rotation = inputVec3("rotation", context)
        // Replace mode still defaults scale to 1, 1, 1.
        val modified = if (inputString("mode", context, "additive").trim().equals("replace", ignoreCase = true)) {
            AnimationPlaybackKeyData(translation, rotation, inputVec3("scale", context, Vec3(1.0, 1.0, 1.0)))
        } else {
            val scale = inputVec3("scale", context, Vec3(1.0, 1.0, 1.0))
            AnimationPlaybackKeyData(
                original.position.add(translation),
                original.rotation.add(rotation),
                original.scale.multiply(scale)
            )
        }
        // For example, an additive translation of (0, 2, 0) at alpha 0.5 moves the bone by 1.
        val result = pose.withBoneTransform(boneName, original.lerp(modified, alpha.toDouble()))
        return NodeOutput.fromPoseWithRootMotionSource(result, input.rootMotion, input)
    }
}

/**
 * Sets the animation curve "curve_name" on the input pose's metadata: to "value" ("mode"
 * "replace", the default), or adds or scales the incoming curve value ("add", "scale").
 */
class ModifyCurveNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val input = inputPoseOutput() ?: return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        val pose = input.pose ?: return input
        val curveName = inputString("curve_name", context).trim()
        if (curveName.isEmpty()) return input
        // Curve keys are turned into text and values coerced, so keys that differ only in type
        // merge.
        val curves = (pose.metadata["curves"] as? Map<*, *>)
            ?.entries?.associate { "${it.key}" to UpdateNodeSupport.coerceFloat(it.value, 0f) }
            .orEmpty()
        // The pose's own curve is preferred, then the graph's curve, then 0.
        val current = curves[curveName] ?: context.getCurve(curveName) ?: 0f
        val value = inputFloat("value", context)
        // An unknown mode acts as "replace".
        val next = when (inputString("mode", context, "replace").trim().lowercase()) {
            "add" -> current + value
            "scale" -> current * value
            else -> value
        }
        // A new map replaces "curves", and every other curve is kept.
        val metadata = pose.metadata + ("curves" to (curves + (curveName to next)))
        return NodeOutput.fromPoseWithRootMotionSource(pose.copy(metadata = metadata), input.rootMotion, input)
    }
}

/**
 * In a custom transition graph, the pose of the state being left ("previous"), the state being
 * entered ("next"), or their blend by the transition's alpha ("blend"), as "pose" says.
 */
class TransitionPoseEvaluatorNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val previous = context.transitionPoseCache["previous"]
        val next = context.transitionPoseCache["next"]
        val pose = when (inputString("pose", context, "blend").trim().lowercase()) {
            "previous", "from" -> previous ?: next
            "next", "to" -> next ?: previous
            else -> {
                val alpha = unitFloat(
                    inputAny("alpha", context)?.let { UpdateNodeSupport.coerceFloat(it, 0f) }
                        ?: context.getFloatParameter("transition.alpha", 0f),
                    0f
                )
                // Poses are blended only when both exist in the same space; otherwise the next
                // pose is used, or else the previous one.
                if (previous != null && next != null && previous.space == next.space) previous.blend(next, alpha) else next ?: previous
            }
        }
        // Root motion is always zero here.
        return NodeOutput.fromPose(pose ?: PoseData.empty(), RootMotionData.ZERO)
    }
}
