/*
 * Reports the IK state of one foot effector as a map of named values. The IK environment comes
 * from the ik_env or ikEnv input, else from the graph context, and without one the output is an
 * empty map. The effector is chosen from an explicit id or, failing that, from the side parameter,
 * then resolved within the group. If the environment resolves no foot, the result is a short map
 * with is_grounded set to false.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

class IkFootInfoNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val ikEnv = getInputOrNull("ik_env")?.ikEnv
            ?: getInputOrNull("ikEnv")?.ikEnv
            ?: context.ikEnv
            ?: return NodeOutput.fromAny(emptyMap<String, Any?>())

        // Any side other than "right" after trimming and lowercasing counts as left, so "Right "
        // gives right and "front" gives left.
        val side = getStringParameter("side", "left", context).trim().lowercase()
        // A blank group is passed to the lookup as null, not as an empty string.
        val group = getStringParameter("group", "", context).trim().takeIf { it.isNotBlank() }
        // Inputs are tried before parameters, and snake_case names before camelCase ones. An id
        // that is blank after trimming counts as absent, so the side fallback applies.
        val requestedEffectorId = (
            UpdateNodeSupport.readAny(getInputOrNull("effector_id"))
                ?: UpdateNodeSupport.readAny(getInputOrNull("effectorId"))
                ?: getParameter("effector_id", context)
                ?: getParameter("effectorId", context)
        )?.let { UpdateNodeSupport.coerceString(it).trim().lowercase().takeIf { value -> value.isNotBlank() } }
        // An explicit effector id wins over side. The side value in the output is still derived
        // from the side parameter alone, even when effector_id names another foot.
        val effectorId = requestedEffectorId ?: if (side != "right") "left" else "right"
        val foot = ikEnv.resolveEffectorFoot(group, effectorId) ?: return NodeOutput.fromAny(
            linkedMapOf(
                "effector_id" to effectorId,
                "side" to if (side != "right") "left" else "right",
                "group" to group,
                "is_grounded" to false,
            ),
        )
        // The two anchors try their sources in opposite order: the support anchor prefers the
        // ground hit point, and the current foot position prefers the IK target. Both fall back to
        // the original bone position.
        val supportGroundAnchor = foot.worldHitPoint ?: foot.targetWorldPosition ?: foot.originalBoneWorld
        val currentFootWorld = foot.targetWorldPosition ?: foot.worldHitPoint ?: foot.originalBoneWorld
        // start_ground and current_foot_world carry the same value. predicted_step_block_pos is
        // turned into its short string form and stays null when absent.
        return NodeOutput.fromAny(
            linkedMapOf(
                "effector_id" to effectorId,
                "side" to if (side != "right") "left" else "right",
                "group" to group,
                "is_grounded" to foot.isGrounded,
                "target_world_position" to foot.targetWorldPosition,
                "target_component_position" to foot.targetComponentPosition,
                "world_hit_point" to foot.worldHitPoint,
                "ground_height" to foot.groundHeight,
                "ground_normal" to foot.groundNormal,
                "offset_y" to foot.offsetY,
                "height_delta" to foot.heightDelta,
                "trace_start" to foot.traceStart,
                "trace_end" to foot.traceEnd,
                "original_bone_world" to foot.originalBoneWorld,
                "prediction_offset" to foot.predictionOffset,
                "step_progress" to foot.stepProgress,
                "next_step_time" to foot.nextStepTime,
                "predicted_step_block_pos" to foot.predictedStepBlockPos?.toShortString(),
                "visual_target_world_position" to foot.visualTargetWorldPosition,
                "visual_target_normal" to foot.visualTargetNormal,
                "visual_target_source" to foot.visualTargetSource,
                "visual_target_locks_planar_position" to foot.visualTargetLocksPlanarPosition,
                "support_ground_anchor" to supportGroundAnchor,
                "start_ground" to currentFootWorld,
                "current_foot_world" to currentFootWorld,
            ),
        )
    }

    companion object {
        val INPUT_PORTS = listOf(
            PortDefinition("ik_env", GraphDataType.IK_ENV, false),
            PortDefinition("effector_id", GraphDataType.ANY, false),
        )
        val OUTPUT_PORTS = listOf(
            PortDefinition("info", GraphDataType.ANY, false),
        )
    }
}
