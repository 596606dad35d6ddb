/*
 * Passes an incoming pose through unchanged, with its root motion and source. It attaches
 * HeadLookControlData holding a resolved animation weight. When neither "inputPose" nor "pose" is
 * connected, or the input carries no pose, the output is empty.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.HeadLookControlData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

class HeadLookControlNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val input = getInputOrNull("inputPose") ?: getInputOrNull("pose") ?: return NodeOutput.empty()
        val pose = input.pose ?: return NodeOutput.empty()
        val explicitWeight = getInputOrNull("animation_weight")?.floatValue
        val actionWeight = input.headLookControl?.animationWeight
        val fallback = inputFloat("animation_weight", context, 0f)
        val resolvedWeight = resolveHeadLookAnimationWeight(explicitWeight, actionWeight, fallback)
        return NodeOutput.fromPoseWithRootMotionSource(
            pose,
            input.rootMotion,
            input,
            HeadLookControlData(resolvedWeight)
        )
    }
}

/**
 * The weight already attached upstream wins over the explicit port value, which wins over the
 * parameter fallback. A non-finite result becomes 0; anything else is clamped to [0, 1]. For
 * example, no upstream weight and an explicit 1.7 gives 1, while an upstream NaN gives 0 even when
 * the explicit value is 0.5.
 */
fun resolveHeadLookAnimationWeight(
    explicitInput: Float?,
    actionWeight: Float?,
    fallback: Float
): Float {
    return (actionWeight ?: explicitInput ?: fallback)
        .takeIf { it.isFinite() }
        ?.coerceIn(0f, 1f)
        ?: 0f
}
