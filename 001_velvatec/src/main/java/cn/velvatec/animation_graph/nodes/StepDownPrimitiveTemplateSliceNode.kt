/*
 * Gathers the step-down inputs for one slice and hands them to
 * buildStepDownPrimitiveTemplateSlice. Explicit ports are preferred, and fields of the motion,
 * lower_support, contact_window and latch maps serve as fallbacks. Plain and update evaluation
 * both call buildSlice, so the same inputs give the same slice data in either mode. Other
 * step-down template nodes read the result through their own slice input.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.CandidateData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import net.minecraft.world.phys.Vec3

class StepDownPrimitiveTemplateSliceNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(buildSlice(context))

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput = NodeOutput.fromAny(buildSlice(context))

    private fun buildSlice(context: GraphContext): StepDownPrimitiveTemplateSliceData {
        val motion = inputMap("motion", context)
        val lowerSupport = lowerSupportEvidence(inputAny("lower_support", context))
        val contactWindow = inputMap("contact_window", context)
        val latch = inputMap("latch", context)
        // The latch map is searched for a candidate under candidate, then value, then result, and
        // the first non-null key wins.
        val latchedCandidate: CandidateData? = coerceCandidate(latch["candidate"] ?: latch["value"] ?: latch["result"])
        // A directly wired candidate overrides the latched one.
        val candidate = inputCandidate("candidate", context) ?: latchedCandidate
        val startGround = inputVec3(
            "start_ground",
            context,
            coerceVec3(motion["ground_position"] ?: motion["entity_position"], Vec3.ZERO)
        )
        // The target falls back from the candidate's target to the lower support's target_ground,
        // then top_surface_world, then position, and finally to startGround, which means a zero
        // drop.
        val targetGround = inputVec3(
            "target_ground",
            context,
            candidate?.target
                ?: coerceVec3OrNull(lowerSupport["target_ground"] ?: lowerSupport["top_surface_world"] ?: lowerSupport["position"])
                ?: startGround
        )
        // When lower support carries no edge distance, the fallback is NaN, not zero.
        val edgeDistance = inputDouble("edge_distance", context, UpdateNodeSupport.coerceDouble(lowerSupport["edge_distance"], Double.NaN))
        // Numbers are truncated with toLong, so 3.9 becomes 3. Non-numeric strings and values of
        // other types give 0.
        val pathVersion = inputAny("path_version", context).let { raw ->
            when (raw) {
                is Number -> raw.toLong()
                is String -> raw.toLongOrNull() ?: 0L
                else -> 0L
            }
        }
        // Unless height_delta is wired, it is derived from the two grounds: a start y of 64.0 and
        // a target y of 63.0 give -1.0. The front effector id defaults to left and the rear one to
        // right.
        return buildStepDownPrimitiveTemplateSlice(
            startGround = startGround,
            targetGround = targetGround,
            edgeWorld = inputVec3OrNull("edge_world", context) ?: coerceVec3OrNull(lowerSupport["edge_world"]),
            edgeDistance = edgeDistance,
            heightDelta = inputDouble("height_delta", context, targetGround.y - startGround.y),
            pathVersion = pathVersion,
            frontEffectorId = inputString("front_effector_id", context, "left"),
            rearEffectorId = inputString("rear_effector_id", context, "right"),
            speedHint = inputDouble("speed_hint", context, UpdateNodeSupport.coerceDouble(motion["horizontal_speed"], 0.0)),
            targetHoldTicksRemaining = inputInt("target_hold_ticks_remaining", context, 0),
            contactWindowActive = inputBool("contact_window_active", context, UpdateNodeSupport.coerceBoolean(contactWindow["active"], true)),
            movementWindowActive = inputBool("movement_window_active", context, true),
            collisionHalfLength = inputDouble("collision_half_length", context, UpdateNodeSupport.coerceDouble(contactWindow["collision_half_length"], Double.NaN)),
            remainingContactFraction = inputDouble("remaining_contact_fraction", context, UpdateNodeSupport.coerceDouble(contactWindow["remaining_contact_fraction"], 1.0 / 3.0)),
            pressDurationSec = inputDouble("press_duration_sec", context, 0.30),
            slopeDurationSec = inputDouble("slope_duration_sec", context, 0.30),
            maxStepDrop = inputDouble("max_step_drop", context, 0.60),
            templateSource = inputSource(context)
        )
    }
}
