/*
 * Collects the motion, obstacle, height and latch maps along with direct inputs, and settles each
 * value through a fallback chain. It then passes the values to buildStepUpPrimitiveTemplateSlice,
 * and the slice it returns becomes the node output. Both evaluation entry points call the same
 * builder, so static and update evaluation apply identical resolution rules.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import net.minecraft.world.phys.Vec3

class StepUpPrimitiveTemplateSliceNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(buildSlice(context))

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput =
        NodeOutput.fromAny(buildSlice(context))

    private fun buildSlice(context: GraphContext): StepUpPrimitiveTemplateSliceData {
        val motion = inputMap("motion", context)
        val obstacle = inputMap("obstacle", context)
        val height = inputMap("height", context)
        val latch = inputMap("latch", context)
        // The latched candidate is the first non-null entry under "candidate", "value" or
        // "result". It is used only when no direct candidate input is supplied.
        val latchedCandidate = coerceCandidate(latch["candidate"] ?: latch["value"] ?: latch["result"])
        val candidate = inputCandidate("candidate", context) ?: latchedCandidate
        // Start ground prefers the start_ground input, then the motion map's ground position, then
        // its entity position, with Vec3.ZERO as the final default.
        val startGround = inputVec3("start_ground", context,
            coerceVec3(motion["ground_position"] ?: motion["entity_position"], Vec3.ZERO))
        // Target falls back from the input to the candidate's target, then the obstacle's top
        // surface, and finally to the start point, which yields a zero-height step.
        val targetGround = inputVec3(
            "target_ground",
            context,
            candidate?.target ?: coerceVec3OrNull(obstacle["top_surface_world"]) ?: startGround
        )
        return buildStepUpPrimitiveTemplateSlice(
            startGround = startGround,
            targetGround = targetGround,
            edgeWorld = inputVec3OrNull("edge_world", context) ?: coerceVec3OrNull(obstacle["edge_world"]),
            edgeDistance = inputDouble("edge_distance", context, UpdateNodeSupport.coerceDouble(obstacle["edge_distance"], Double.NaN)),
            heightDelta = inputDouble(
                "height_delta",
                context,
                UpdateNodeSupport.coerceDouble(height["height"], targetGround.y - startGround.y)
            ),
            pathVersion = when (val value = inputAny("path_version", context)) {
                is Number -> value.toLong()
                is String -> value.toLongOrNull() ?: 0L
                else -> 0L
            },
            frontEffectorId = inputString("front_effector_id", context, "left"),
            rearEffectorId = inputString("rear_effector_id", context, "right"),
            speedHint = inputDouble("speed_hint", context, UpdateNodeSupport.coerceDouble(motion["horizontal_speed"], 0.0)),
            phaseDurationSec = inputDouble("duration_seconds", context, 0.5),
            targetHoldTicksRemaining = inputInt("target_hold_ticks_remaining", context, 0),
            recentRejected = inputBool("recent_rejected", context, false),
            entryLockActive = inputBool("entry_lock_active", context, false),
            movementWindowActive = inputBool("movement_window_active", context, true),
            yMargin = inputDouble("target_y_margin", context, 0.05),
            tightCollisionPlanarBackoff = inputDouble("tight_collision_planar_backoff", context, 0.3),
            maxStepHeight = inputDouble("max_step_height", context, 0.6),
            sourceTag = inputSource(context)
        )
    }
}
