/*
 * Pose blend nodes driven by the graph's update and evaluate passes. During update, the stateful
 * nodes recompute and ease their blend state (an alpha, a value or per-port weights).
 * computeChildWeight scales the incoming update weight per child port from that state, and
 * evaluation hands the same weights to blendPoseInputs. State is cleared on activation, and until
 * the first update the nodes compute their weights on the spot from the current inputs.
 * approachWeights supplies the rate-limited easing that Blend1DNode and BlendPoseByEnumNode share.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance

/**
 * The weighted blend of the poses on [weights]' ports: a running average of the poses, with the
 * authorized root motion, head look and playback state of the same inputs blended by the same
 * weights. An empty pose with zero root motion when no weighted input has a pose.
 */
internal fun NodeInstance.blendPoseInputs(weights: Map<String, Float>): NodeOutput {
    var blendedPose: PoseData? = null
    var accumulatedWeight = 0.0f
    // Every weighted, connected input is kept here, even one without a pose, so its root motion,
    // head look and playback still count in the blends below.
    val sources = ArrayList<Pair<NodeOutput?, Float>>()
    weights.forEach { (port, rawWeight) ->
        val weight = rawWeight.coerceIn(0.0f, 1.0f)
        // Weights are clamped to 0..1 first; zero weights and unconnected ports drop out entirely.
        if (weight <= 0.0f) return@forEach
        val input = getInputOrNull(port) ?: return@forEach
        sources += input to weight
        val pose = input.pose ?: return@forEach
        // Each new pose gets its share of the weight so far, which keeps a weighted mean: weights
        // 0.2 then 0.6 blend the second pose in at 0.6 / 0.8 = 0.75.
        blendedPose = blendedPose?.blend(pose, weight / (accumulatedWeight + weight)) ?: pose
        // Weight accumulates only for inputs with a pose, so it stays 0 when none had one, and
        // root motion is then zero.
        accumulatedWeight += weight
    }
    val inputs = sources.toTypedArray()
    val rootMotionConfig = NodeOutput.blendAuthorizedRootMotionConfig(*inputs)
    val rootMotion = if (accumulatedWeight > 0.0f) NodeOutput.blendAuthorizedRootMotion(*inputs) else RootMotionData.ZERO
    return NodeOutput.fromPose(
        blendedPose ?: PoseData.empty(),
        rootMotion,
        rootMotionConfig != null,
        rootMotionConfig,
        NodeOutput.blendHeadLook(*inputs),
    ).withPlaybackFrom(*inputs)
}

/** [current] moved towards [target] port by port, by at most [maxStep]; ports missing on one side count as 0. */
internal fun approachWeights(current: Map<String, Float>, target: Map<String, Float>, maxStep: Float): Map<String, Float> =
    (current.keys + target.keys).associateWith { port ->
        val from = current[port] ?: 0f
        val to = target[port] ?: 0f
        // Both key sets are visited once each; from 0.8 towards a missing port with maxStep 0.25
        // gives 0.55, and a port that reaches 0 is filtered out of the result.
        from + (to - from).coerceIn(-maxStep, maxStep)
    }.filterValues { it > 0f }

/**
 * Blends "poseA" into "poseB" by alpha: the "alpha" port or parameter (or, with alpha_source
 * "curve", the curve alpha_curve_name), times alpha_scale plus alpha_bias, between alpha_min and
 * alpha_max, eased over alpha_smooth_time seconds.
 */
class Blend2Node : NodeInstance() {
    /**
     * Null until the first update after activation; until then callers compute the target alpha
     * directly.
     */
    private var smoothedAlpha: Float? = null

    override fun onActivate() {
        // Clearing here makes the first update after reactivation snap straight to the target.
        smoothedAlpha = null
    }

    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)
        val target = targetAlpha(context.graphContext)
        val smoothTime = getFloatParameter("alpha_smooth_time", 0f, context.graphContext).coerceAtLeast(0f)
        val previous = smoothedAlpha
        // The first update, a zero smooth time or a teleport snaps to the target. Otherwise alpha
        // moves by at most deltaTime / smoothTime per update, so smoothTime 0.5 and deltaTime 0.05
        // give steps of 0.1, and a full 0-to-1 swing takes 0.5 seconds.
        smoothedAlpha = if (previous == null || smoothTime <= 0f || context.isTeleporting) {
            target
        } else {
            val step = context.deltaTime.coerceAtLeast(0f) / smoothTime
            previous + (target - previous).coerceIn(-step, step)
        }
    }

    override fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float {
        val alpha = smoothedAlpha ?: targetAlpha(updateContext.graphContext)
        // With always_update_children, every child gets the full incoming weight whatever alpha
        // is.
        if (getBoolParameter("always_update_children", false, updateContext.graphContext)) return updateContext.weight
        // Ports other than the two poses, such as "alpha", get the full weight.
        return when (targetPort) {
            "poseA" -> updateContext.weight * (1f - alpha)
            "poseB" -> updateContext.weight * alpha
            else -> updateContext.weight
        }
    }

    override fun shouldResetChildOnActivation(targetPort: String, updateContext: UpdateContext): Boolean =
        getBoolParameter("reset_child_on_activation", false, updateContext.graphContext)

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val alpha = smoothedAlpha ?: targetAlpha(context)
        // The linked map keeps poseA first, so it is the base the running average in
        // blendPoseInputs starts from.
        return blendPoseInputs(linkedMapOf("poseA" to 1f - alpha, "poseB" to alpha))
    }

    private fun targetAlpha(context: GraphContext): Float {
        // A missing curve reads as 0; any other alpha_source uses the "alpha" port, then the
        // "alpha" parameter.
        val raw = when (getStringParameter("alpha_source", "parameter", context).trim().lowercase()) {
            "curve" -> context.getCurve(getStringParameter("alpha_curve_name", "", context)) ?: 0f
            else -> getInputOrNull("alpha")?.floatValue ?: getFloatParameter("alpha", 0f, context)
        }
        val min = getFloatParameter("alpha_min", 0f, context).coerceIn(0f, 1f)
        // max is clamped into min..1 so the range is never empty.
        val max = getFloatParameter("alpha_max", 1f, context).coerceIn(min, 1f)
        val scaled = raw * getFloatParameter("alpha_scale", 1f, context) + getFloatParameter("alpha_bias", 0f, context)
        // Raw 0.4 with scale 2 and bias 0.1 gives 0.9 before clamping; a non-finite result becomes
        // 0 and is then raised to min.
        return finiteOr(0f, scaled).coerceIn(min, max)
    }

    override fun getDebugCustomData(): Map<String, Any?> = mapOf("alpha" to smoothedAlpha)
}

/**
 * Blends the poses "pose0".."poseN" by where a value lies among "thresholds" (one per pose, in
 * rising order): the value is the "value" port, else the graph parameter named "blend_param".
 * With "wrap_input" the value wraps into input_min..input_max and the last pose blends into the
 * first across the wrap. blend_param_smooth_time and weight_smooth_time ease the value and the
 * weights.
 */
class Blend1DNode : NodeInstance() {
    private var smoothedValue: Float? = null
    /**
     * The eased weights per "pose<i>" port; empty before the first update and whenever no
     * thresholds are set.
     */
    private var weights: Map<String, Float> = emptyMap()

    override fun onActivate() {
        smoothedValue = null
        weights = emptyMap()
    }

    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)
        val graphContext = context.graphContext
        val dt = context.deltaTime.coerceAtLeast(0f)
        val raw = rawValue(graphContext)
        val valueSmoothTime = getFloatParameter("blend_param_smooth_time", 0f, graphContext).coerceAtLeast(0f)
        val previousValue = smoothedValue
        val value = if (previousValue == null || valueSmoothTime <= 0f || context.isTeleporting) {
            raw
        } else {
            // Moves the share dt / smoothTime of the remaining gap, capped at 1 so a long frame
            // lands on raw: from 0 towards 1 with dt 0.05 and time 0.2 gives 0.25.
            previousValue + (raw - previousValue) * (dt / valueSmoothTime).coerceIn(0f, 1f)
        }
        smoothedValue = value
        val target = targetWeights(value, graphContext)
        val weightSmoothTime = getFloatParameter("weight_smooth_time", 0f, graphContext).coerceAtLeast(0f)
        // Empty weights snap to the target, so with no thresholds every update snaps again.
        weights = if (weights.isEmpty() || weightSmoothTime <= 0f || context.isTeleporting) {
            target
        } else {
            approachWeights(weights, target, dt / weightSmoothTime)
        }
    }

    override fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float {
        // Before the first update, the raw value is used without smoothing.
        val active = weights.ifEmpty { targetWeights(rawValue(updateContext.graphContext), updateContext.graphContext) }
        return updateContext.weight * (active[targetPort] ?: 0f)
    }

    /**
     * Without weights, evaluation uses the smoothed value if one exists, else the raw value.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput =
        blendPoseInputs(weights.ifEmpty { targetWeights(smoothedValue ?: rawValue(context), context) })

    private fun rawValue(context: GraphContext): Float {
        val fromPort = getInputOrNull("value")?.floatValue
        // A connected "value" port wins over the parameter, even when it is non-finite, which
        // reads as 0.
        if (fromPort != null) return finiteOr(0f, fromPort)
        val param = getStringParameter("blend_param", "", context).trim()
        return if (param.isEmpty()) 0f else finiteOr(0f, context.getFloatParameter(param, 0f))
    }

    /**
     * Anything but a list gives no thresholds; each element is coerced to a float with 0 as the
     * fallback.
     */
    private fun thresholds(context: GraphContext): List<Float> =
        (getParameter("thresholds", context) as? List<*>)?.map { UpdateNodeSupport.coerceFloat(it, 0f) }.orEmpty()

    private fun targetWeights(value: Float, context: GraphContext): Map<String, Float> {
        val thresholds = thresholds(context)
        // No thresholds give no weights and an empty pose from blendPoseInputs; a single threshold
        // always selects pose0 alone.
        if (thresholds.isEmpty()) return emptyMap()
        if (thresholds.size == 1) return mapOf("pose0" to 1f)
        // Indices are sorted by threshold, so the list need not be ordered, and the pose names
        // keep their original indices.
        val order = thresholds.indices.sortedBy { thresholds[it] }
        if (getBoolParameter("wrap_input", false, context)) {
            // The wrap range defaults to the lowest and highest thresholds.
            val min = getFloatParameter("input_min", thresholds[order.first()], context)
            val max = getFloatParameter("input_max", thresholds[order.last()], context)
            val range = max - min
            // A range this small skips wrapping and falls through to the clamped blend below.
            if (range > 1.0e-6f) {
                // Input 0..360 with value -30 gives -30 % 360 = -30, then 330 after adding the
                // range.
                var wrapped = (value - min) % range
                if (wrapped < 0f) wrapped += range
                wrapped += min
                // This is -1 when wrapped lies past the last threshold and 0 when it lies at or
                // below the first; both cases take the wrap segment.
                val upperSlot = order.indexOfFirst { thresholds[it] >= wrapped }
                if (upperSlot <= 0) {
                    // Before the first or after the last threshold: the last pose blends into
                    // the first across the wrap.
                    val last = order.last()
                    val first = order.first()
                    val lastAt = thresholds[last]
                    // Thresholds 0, 90, 180 and 270 with input 0..360 and wrapped 315: lastAt 270,
                    // firstAt 360, alpha 0.5, so pose3 and pose0 get 0.5 each.
                    val firstAt = thresholds[first] + range
                    val at = if (wrapped <= thresholds[first]) wrapped + range else wrapped
                    return pairWeights(last, first, (at - lastAt) / (firstAt - lastAt).coerceAtLeast(1.0e-6f))
                }
                val lower = order[upperSlot - 1]
                val upper = order[upperSlot]
                // Wrapped 45 with the same thresholds finds slot 1 (90), so pose0 and pose1 get
                // 0.5 each.
                return pairWeights(lower, upper, (wrapped - thresholds[lower]) / (thresholds[upper] - thresholds[lower]).coerceAtLeast(1.0e-6f))
            }
        }
        // Outside the threshold span without wrapping, the end pose on that side takes the full
        // weight.
        if (value <= thresholds[order.first()]) return mapOf("pose${order.first()}" to 1f)
        if (value >= thresholds[order.last()]) return mapOf("pose${order.last()}" to 1f)
        // Here value lies strictly between the first and last thresholds, so upperSlot is at least
        // 1.
        val upperSlot = order.indexOfFirst { thresholds[it] >= value }
        val lower = order[upperSlot - 1]
        val upper = order[upperSlot]
        val span = (thresholds[upper] - thresholds[lower]).coerceAtLeast(1.0e-6f)
        return pairWeights(lower, upper, (value - thresholds[lower]) / span)
    }

    private fun pairWeights(lower: Int, upper: Int, alpha: Float): Map<String, Float> {
        val t = alpha.coerceIn(0f, 1f)
        // Zero weights are filtered out, so alpha 0 leaves only the lower pose.
        return linkedMapOf("pose$lower" to 1f - t, "pose$upper" to t).filterValues { it > 0f }
    }

    override fun getDebugCustomData(): Map<String, Any?> = mapOf("value" to smoothedValue, "weights" to weights)
}

/**
 * Picks the pose for a value: the "value" (or "enum") port, else the graph parameter named by
 * "enum". "cases" is a list (the i-th case selects port "pose<i>") or a map from case to port
 * name; a value matching no case selects "default_port". A change of pose cross-fades over
 * "blend_time" seconds.
 */
class BlendPoseByEnumNode : NodeInstance() {
    /**
     * Per-port weights; more than one port is present only while a cross-fade runs.
     */
    private var weights: Map<String, Float> = emptyMap()

    override fun onActivate() {
        weights = emptyMap()
    }

    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)
        val target = mapOf(selectedPort(context.graphContext) to 1f)
        val blendTime = getFloatParameter("blend_time", 0f, context.graphContext).coerceAtLeast(0f)
        // A change of selection moves the old port down and the new one up by deltaTime /
        // blendTime each update; the old port leaves the map once it reaches 0.
        weights = if (weights.isEmpty() || blendTime <= 0f || context.isTeleporting) {
            target
        } else {
            approachWeights(weights, target, context.deltaTime.coerceAtLeast(0f) / blendTime)
        }
    }

    override fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float {
        if (getBoolParameter("always_update_children", false, updateContext.graphContext)) return updateContext.weight
        val active = weights.ifEmpty { mapOf(selectedPort(updateContext.graphContext) to 1f) }
        return updateContext.weight * (active[targetPort] ?: 0f)
    }

    override fun onEvaluate(context: GraphContext): NodeOutput =
        blendPoseInputs(weights.ifEmpty { mapOf(selectedPort(context) to 1f) })

    private fun selectedPort(context: GraphContext): String {
        // The "enum" parameter names a graph parameter to read; the ports are checked first.
        val value = UpdateNodeSupport.readAny(getInputOrNull("value"))
            ?: UpdateNodeSupport.readAny(getInputOrNull("enum"))
            ?: getStringParameter("enum", "", context).trim().takeIf { it.isNotEmpty() }?.let(context::getGraphParameter)
        val key = value?.let(::caseKey)
        // A blank default_port falls back to "default".
        val defaultPort = getStringParameter("default_port", "default", context).ifBlank { "default" }
        if (key == null) return defaultPort
        // A list yields "pose<i>" for the first matching case, and a map yields the port text of
        // the first entry whose key matches (a null key compares as ""). No match, or a "cases"
        // value of another type, selects the default port.
        return when (val cases = getParameter("cases", context)) {
            is List<*> -> cases.indexOfFirst { it != null && caseKey(it) == key }.takeIf { it >= 0 }?.let { "pose$it" }
            is Map<*, *> -> cases.entries.firstOrNull { caseKey(it.key ?: "") == key }?.value?.toString()
            else -> null
        } ?: defaultPort
    }

    /** Numbers compare by value (1 and 1.0 match), anything else by its trimmed, lowercased text. */
    private fun caseKey(value: Any): String = when (value) {
        is Number -> value.toDouble().let { if (it == Math.floor(it) && !it.isInfinite()) it.toLong().toString() else it.toString() }
        is Boolean -> if (value) "1" else "0"
        else -> value.toString().trim().lowercase()
    }

    override fun getDebugCustomData(): Map<String, Any?> = mapOf("weights" to weights)
}

/**
 * Lays up to four layers ("layer0".."layer3", "layer_count" of them) over "basePose": each layer
 * blends in by "layer<i>_weight" on the bones of "layer<i>_mask" (a list or comma-separated
 * bones; all bones when empty, every other bone with "layer<i>_mask_inverted"). Root motion comes
 * from the base unless "root_motion_source" is "blend", which blends it by the layer weights.
 */
class LayeredBlendNode : NodeInstance() {
    override fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float {
        val context = updateContext.graphContext
        // The base always gets the full incoming weight.
        if (targetPort == "basePose" || targetPort == "base") return updateContext.weight
        // A port that isn't "layer" plus a number, such as "layer0_weight" (which leaves
        // "0_weight"), gets the full weight.
        val index = targetPort.removePrefix("layer").toIntOrNull() ?: return updateContext.weight
        return updateContext.weight * layerWeight(index, context)
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // No base gives an empty pose with zero root motion; a base without a pose starts from an
        // empty pose.
        val base = getInputOrNull("basePose") ?: getInputOrNull("base") ?: return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        var pose = base.pose ?: PoseData.empty()
        // layer_count defaults to 1 and is clamped to 0..MAX_LAYERS.
        val layerCount = getIntParameter("layer_count", 1, context).coerceIn(0, MAX_LAYERS)
        // The base enters the root motion blend at weight 1.
        val sources = arrayListOf<Pair<NodeOutput?, Float>>(base to 1f)
        for (index in 0 until layerCount) {
            val weight = layerWeight(index, context)
            if (weight <= 0f) continue
            val layer = getInputOrNull("layer$index") ?: continue
            val layerPose = layer.pose ?: continue
            val mask = layerMask(index, context)
            val inverted = getBoolParameter("layer${index}_mask_inverted", false, context)
            // Each layer works on a copy of the running result, so later layers sit on top of
            // earlier ones.
            val transforms = LinkedHashMap(pose.boneTransforms)
            for ((bone, layerTransform) in layerPose.boneTransforms) {
                // An empty mask takes every bone whatever the inverted flag says; otherwise a bone
                // is taken when its membership differs from the inverted flag.
                val masked = mask.isEmpty() || (bone in mask) != inverted
                if (!masked) continue
                val baseTransform = transforms[bone]
                // A bone missing from the pose so far takes the layer's transform whole, whatever
                // the weight.
                transforms[bone] = baseTransform?.lerp(layerTransform, weight.toDouble()) ?: layerTransform.copy()
            }
            pose = pose.copy(boneTransforms = transforms)
            // Only layers that were actually applied join the root motion blend.
            sources += layer to weight
        }
        val blendRootMotion = getStringParameter("root_motion_source", "base", context).trim().equals("blend", ignoreCase = true)
        if (!blendRootMotion) {
            // By default the pose keeps the base's root motion, with the base as the root motion
            // source.
            return NodeOutput.fromPoseWithRootMotionSource(pose, base.rootMotion, base)
        }
        val inputs = sources.toTypedArray()
        val config = NodeOutput.blendAuthorizedRootMotionConfig(*inputs)
        return NodeOutput.fromPose(
            pose,
            NodeOutput.blendAuthorizedRootMotion(*inputs),
            config != null,
            config,
            NodeOutput.blendHeadLook(*inputs),
        ).withPlaybackFrom(base)
    }

    private fun layerWeight(index: Int, context: GraphContext): Float {
        val fromPort = getInputOrNull("layer${index}_weight")?.floatValue
        // A connected weight port overrides the parameter, whose default is 1.
        return unitFloat(fromPort ?: getFloatParameter("layer${index}_weight", 1f, context), 0f)
    }

    /**
     * List items are trimmed and blanks dropped; a string is split on commas; any other value
     * gives an empty mask, which means all bones.
     */
    private fun layerMask(index: Int, context: GraphContext): Set<String> = when (val raw = getParameter("layer${index}_mask", context)) {
        is List<*> -> raw.mapNotNull { it?.toString()?.trim()?.takeIf(String::isNotEmpty) }.toSet()
        is String -> raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        else -> emptySet()
    }

    private companion object {
        const val MAX_LAYERS = 4
    }
}
