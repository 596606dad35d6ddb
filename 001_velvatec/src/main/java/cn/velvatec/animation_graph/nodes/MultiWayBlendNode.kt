/*
 * Blends any number of "pose*" inputs into one output, using per-port weights read from graph
 * parameters. onUpdate caches the normalized weights in a map that computeChildWeight and
 * onEvaluate share; while that cache is empty, both resolve weights from the context instead.
 * onEvaluate folds the weighted poses into a running blend, then blends root motion, its config,
 * head look and playback from the same weighted inputs.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance

class MultiWayBlendNode : NodeInstance() {

    /**
     * Maps port name to normalized weight; stays empty until onUpdate runs with a graph context.
     */
    private var weights: Map<String, Float> = emptyMap()

    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)
        // Without a graph context, the method returns early and the previous weights stay in
        // place.
        weights = resolveWeights(context.graphContext ?: return)
    }

    override fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float {
        val globalWeight = updateContext.weight
        // A non-positive parent weight silences every child, whatever the port weights.
        if (globalWeight <= 0.0f) return 0.0f
        val activeWeights = weights.ifEmpty { updateContext.graphContext?.let { resolveWeights(it) } ?: emptyMap() }
        return globalWeight * (activeWeights[targetPort] ?: 0.0f)
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val activeWeights = weights.ifEmpty { resolveWeights(context) }
        var blendedPose: PoseData? = null
        var accumulatedWeight = 0.0f

        activeWeights.forEach { (portName, rawWeight) ->
            val weight = rawWeight.coerceIn(0.0f, 1.0f)
            if (weight <= 0.0f) return@forEach
            val input = getInputOrNull(portName) ?: return@forEach
            val pose = input.pose ?: return@forEach
            // The first contributing pose is taken unchanged, and each later one is blended in by
            // its weight over the running total; weights 0.2, 0.3 and 0.5 give factors 0.6, then
            // 0.5.
            blendedPose = blendedPose?.blend(pose, weight / (accumulatedWeight + weight)) ?: pose
            accumulatedWeight += weight
        }

        val outputPose = blendedPose ?: PoseData.empty()
        // Unlike the pose loop, this keeps zero-weight ports and inputs that have no pose.
        val rootMotionInputs = activeWeights.mapNotNull { (portName, rawWeight) ->
            val input = getInputOrNull(portName) ?: return@mapNotNull null
            input to rawWeight.coerceIn(0.0f, 1.0f)
        }.toTypedArray()
        val rootMotionOverride = NodeOutput.blendAuthorizedRootMotionConfig(*rootMotionInputs)
        // Root motion is blended only when at least one pose contributed.
        val rootMotion = if (accumulatedWeight > 0.0f) {
            NodeOutput.blendAuthorizedRootMotion(*rootMotionInputs)
        } else {
            RootMotionData.ZERO
        }
        val headLookInputs = activeWeights.mapNotNull { (portName, rawWeight) ->
            val input = getInputOrNull(portName) ?: return@mapNotNull null
            input to rawWeight.coerceIn(0.0f, 1.0f)
        }.toTypedArray()
        return NodeOutput.fromPose(
            outputPose,
            rootMotion,
            rootMotionOverride != null,
            rootMotionOverride,
            NodeOutput.blendHeadLook(*headLookInputs),
        ).withPlaybackFrom(*rootMotionInputs)
    }

    private fun resolveWeights(context: GraphContext): Map<String, Float> {
        val inputs = definition.inputPorts.map { it.name }.filter { it.startsWith("pose") }
        if (inputs.isEmpty()) return emptyMap()

        val rawWeights = inputs.associateWith { port ->
            val canonical = getFloatParameter("${port}Weight", Float.NaN, context)
            if (canonical.isFinite()) canonical else getFloatParameter("${port}_weight", 0.0f, context)
        }
        val total = rawWeights.values.sum()
        if (total > 0.0001f) {
            // Each weight is divided by the sum, so weights of 2 and 2 become 0.5 each.
            return rawWeights.mapValues { (_, weight) -> (weight / total).coerceIn(0.0f, 1.0f) }
        }
        // No usable weights: fall back to the first pose input.
        return mapOf(inputs.first() to 1.0f)
    }
}
