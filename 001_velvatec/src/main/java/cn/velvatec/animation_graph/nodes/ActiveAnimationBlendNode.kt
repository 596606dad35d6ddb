/*
 * Blends a base pose with an action pose. The action's share, actionAlpha, is the action data's
 * weight times a max-weight parameter, clamped to 0..1. onEvaluate works through the cases in
 * order: no pose at all, then no base pose, then no usable action, and only then a full blend of
 * pose, head look, root motion and playback payload. Root-motion inputs are chosen by a source
 * parameter, and the action child is always force-updated.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.ActiveAnimationData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance

/**
 * 普通动作与持续覆盖动作合成节点。
 */
class ActiveAnimationBlendNode : NodeInstance() {

    companion object {
        val INPUT_PORTS = listOf(
            PortDefinition("base", GraphDataType.POSE, false),
            PortDefinition("action", GraphDataType.ANY, false)
        )

        val OUTPUT_PORTS = listOf(
            PortDefinition("pose", GraphDataType.POSE, false)
        )

        /**
         * Returns the first non-blank argument, or an empty string when every argument is blank.
         */
        private fun firstNonBlank(vararg values: String): String {
            return values.firstOrNull { it.isNotBlank() }.orEmpty()
        }

        /**
         * Returns the first finite argument, or NaN when none is finite, so callers can tell that
         * nothing was set.
         */
        private fun firstFinite(vararg values: Float): Float {
            return values.firstOrNull { it.isFinite() } ?: Float.NaN
        }
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // The base input falls back to the "base_pose" port and then the "pose" port.
        val base = getInputOrNull("base") ?: getInputOrNull("base_pose") ?: getInputOrNull("pose")
        val action = getInputOrNull("action")
        val actionData = ActiveAnimationData.fromAny(action?.anyValue)
        // Missing action data gives weight 0 and so alpha 0. For example, weight 0.8 with
        // max_weight 0.5 gives alpha 0.4, which leaves the base 0.6.
        val actionAlpha = ((actionData?.weight ?: 0f) * maxWeight(context)).coerceIn(0f, 1f)

        val basePose = base?.pose
        val actionPose = action?.pose
        if (basePose == null && actionPose == null) {
            return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO).withPlaybackFrom(action)
        }
        // Reached when there is no base pose, although the action pose may still exist.
        if (basePose == null || base == null) {
            // An action that is present but has zero alpha yields an empty pose that still carries
            // the action's head-look control.
            if (actionAlpha <= 0f || action == null || actionPose == null) {
                return NodeOutput.fromPose(
                    PoseData.empty(),
                    RootMotionData.ZERO,
                    headLookControl = action?.headLookControl
                ).withPlaybackFrom(action)
            }
            return outputActionOnly(action, actionPose, actionAlpha, actionData, context)
        }
        // The base passes through unchanged, but anyValue still prefers the action data map, so
        // the action state is reported.
        if (actionPose == null || actionAlpha <= 0f) {
            return NodeOutput(
                pose = basePose,
                rootMotion = base.rootMotion,
                rootMotionAuthorized = base.rootMotionAuthorized,
                rootMotionConfig = base.rootMotionConfig,
                headLookControl = base.headLookControl,
                anyValue = actionData?.toMap() ?: NodeOutput.playbackPayloadOf(base)
            )
        }

        // Root motion and its config are blended from the same weighted inputs.
        // rootMotionAuthorized is true only when a config comes out.
        val inputs = rootMotionInputs(base, action, actionAlpha, context)
        val blendedRootMotion = NodeOutput.blendAuthorizedRootMotion(*inputs)
        val blendedConfig = NodeOutput.blendAuthorizedRootMotionConfig(*inputs)

        // The head look and the playback payload are weighted 1 - actionAlpha for the base and
        // actionAlpha for the action, the same alpha the pose blend uses.
        return NodeOutput(
            pose = basePose.blend(actionPose, actionAlpha),
            rootMotion = blendedRootMotion,
            rootMotionAuthorized = blendedConfig != null,
            rootMotionConfig = blendedConfig,
            headLookControl = NodeOutput.blendHeadLook(
                base to 1f - actionAlpha,
                action to actionAlpha
            ),
            anyValue = actionData?.toMap() ?: NodeOutput.selectPlaybackPayload(
                base to 1f - actionAlpha,
                action to actionAlpha
            )
        )
    }

    /**
     * The listed ports receive the parent's weight unchanged. Any other port defers to the base
     * class.
     */
    override fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float {
        return when (targetPort) {
            "base_pose", "action", "base", "pose" -> updateContext.weight
            else -> super.computeChildWeight(targetPort, updateContext)
        }
    }

    override fun shouldForceUpdateChild(targetPort: String, updateContext: UpdateContext): Boolean {
        // Only the action child is forced to update. Every other port returns false without
        // consulting the base class.
        return targetPort == "action"
    }

    override fun getDebugCustomData(): Map<String, Any?> {
        // The debug data rereads the action input. Missing data reports inactive with weight 0.
        val actionData = ActiveAnimationData.fromAny(getInputOrNull("action")?.anyValue)
        return mapOf(
            "actionActive" to (actionData?.active ?: false),
            "actionWeight" to (actionData?.weight ?: 0f),
            "actionName" to actionData?.name
        )
    }

    private fun outputActionOnly(
        action: NodeOutput,
        actionPose: PoseData,
        actionAlpha: Float,
        actionData: ActiveAnimationData?,
        context: GraphContext
    ): NodeOutput {
        // A null base goes in, so with a "base" or "continuous" source the only entry carries no
        // output.
        val inputs = rootMotionInputs(null, action, actionAlpha, context)
        val rootMotion = NodeOutput.blendAuthorizedRootMotion(*inputs)
        val rootMotionConfig = NodeOutput.blendAuthorizedRootMotionConfig(*inputs)
        return NodeOutput(
            pose = actionPose,
            rootMotion = rootMotion,
            rootMotionAuthorized = rootMotionConfig != null,
            rootMotionConfig = rootMotionConfig,
            headLookControl = action.headLookControl,
            anyValue = actionData?.toMap() ?: NodeOutput.playbackPayloadOf(action)
        )
    }

    private fun rootMotionInputs(
        base: NodeOutput?,
        action: NodeOutput?,
        actionAlpha: Float,
        context: GraphContext
    ): Array<Pair<NodeOutput?, Float>> {
        // Unrecognised values, including the default "blend", weight both inputs. With alpha 0.4
        // that gives the base 0.6 and the action 0.4. The ignore values give no inputs at all.
        return when (rootMotionSource(context)) {
            "base", "continuous" -> arrayOf(base to 1f)
            "action", "active" -> arrayOf(action to actionAlpha)
            "ignore", "none", "zero" -> emptyArray()
            else -> arrayOf(base to 1f - actionAlpha, action to actionAlpha)
        }
    }

    private fun maxWeight(context: GraphContext): Float {
        // "max_weight" takes precedence over "maxWeight". If neither is finite the result is 1;
        // otherwise it is clamped, so 1.5 becomes 1.
        return firstFinite(
            getFloatParameter("max_weight", Float.NaN, context),
            getFloatParameter("maxWeight", Float.NaN, context)
        ).takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 1f
    }

    private fun rootMotionSource(context: GraphContext): String {
        // With both spellings blank the source becomes "blend". Trimming and lowercasing make "
        // Base " match "base".
        return firstNonBlank(
            getStringParameter("root_motion_source", "", context),
            getStringParameter("rootMotionSource", "", context)
        ).ifBlank { "blend" }.trim().lowercase()
    }
}
