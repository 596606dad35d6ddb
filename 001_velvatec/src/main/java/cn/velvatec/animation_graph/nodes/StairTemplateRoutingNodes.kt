package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

/**
 * Builds the stair takeover for this frame: a step-up slice when the "obstacle" ahead rises
 * between "min_step_rise" and "max_step_height", otherwise a step-down slice when the
 * "lower_support" drops between "min_step_drop" and "max_step_drop", while the move intent
 * reaches "min_move_intent". Outputs the slice, its kind and its stair-path state.
 */
class StairTakeoverPathNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        if (!inputEnabled(context)) return NodeOutput.fromAny(none())
        val motion = inputMap("motion", context)
        // With neither key present, intent is 1, so missing motion data never blocks a takeover.
        val intent = UpdateNodeSupport.coerceFloat(motion["wants_move"] ?: motion["move_intent"], 1f)
        if (intent < inputFloat("min_move_intent", context, 0.05f)) return NodeOutput.fromAny(none())
        // The start ground is "start_ground", then the motion's ground or entity position, then
        // the entity position. With none of these there is no takeover.
        val start = inputVec3OrNull("start_ground", context)
            ?: coerceVec3OrNull(motion["ground_position"] ?: motion["entity_position"])
            ?: context.entityPosition
            ?: return NodeOutput.fromAny(none())
        // Speed is the larger of the measured speed and "minimum_speed_hint".
        val speed = maxOf(
            UpdateNodeSupport.coerceDouble(motion["horizontal_speed"], 0.0),
            inputDouble("minimum_speed_hint", context, 0.0)
        )
        // Negative values count as 0. Any positive value also marks the entry lock active.
        val holdTicks = inputInt("entry_lock_ticks", context, 0).coerceAtLeast(0)
        val source = inputSource(context)
        val obstacle = inputMap("obstacle", context)
        val top = coerceVec3OrNull(obstacle["top_surface_world"])
        // Step-up is tried first, so a rise in range wins over any lower support. For example,
        // start y 64.0 and top y 64.5 give a rise of 0.5, inside the defaults [0.1, 0.6].
        if (top != null) {
            val rise = top.y - start.y
            if (rise >= inputDouble("min_step_rise", context, 0.1) && rise <= inputDouble("max_step_height", context, 0.6)) {
                val slice = buildStepUpPrimitiveTemplateSlice(
                    startGround = start,
                    targetGround = top,
                    edgeWorld = coerceVec3OrNull(obstacle["edge_world"]),
                    edgeDistance = UpdateNodeSupport.coerceDouble(obstacle["edge_distance"], Double.NaN),
                    heightDelta = rise,
                    pathVersion = 0L,
                    frontEffectorId = inputString("front_effector_id", context, "left"),
                    rearEffectorId = inputString("rear_effector_id", context, "right"),
                    speedHint = speed,
                    phaseDurationSec = inputDouble("duration_seconds", context, 0.5),
                    targetHoldTicksRemaining = holdTicks,
                    recentRejected = false,
                    entryLockActive = holdTicks > 0,
                    movementWindowActive = true,
                    yMargin = inputDouble("target_y_margin", context, 0.05),
                    tightCollisionPlanarBackoff = inputDouble("tight_collision_planar_backoff", context, 0.3),
                    maxStepHeight = inputDouble("max_step_height", context, 0.6),
                    sourceTag = source,
                )
                return NodeOutput.fromAny(linkedMapOf("kind" to "step_up", "slice" to slice, "state" to slice.legacyStairPathState()))
            }
        }
        // Accepts a map, a surface hit or a candidate; anything else yields an empty map.
        val lower = lowerSupportEvidence(inputAny("lower_support", context))
        // Key priority is "target_ground", then "top_surface_world", then "position".
        val lowerGround = coerceVec3OrNull(lower["target_ground"] ?: lower["top_surface_world"] ?: lower["position"])
        if (lowerGround != null) {
            // Drop is positive when the lower ground is below the start. It is passed on as a
            // negative height delta.
            val drop = start.y - lowerGround.y
            if (drop >= inputDouble("min_step_drop", context, 0.1) && drop <= inputDouble("max_step_drop", context, 0.6)) {
                // A NaN collision half length gives no overhang, so the apex sits at the edge or
                // the midpoint. The phase lasts 0.30 + 0.30 = 0.6 s.
                val slice = buildStepDownPrimitiveTemplateSlice(
                    startGround = start,
                    targetGround = lowerGround,
                    edgeWorld = coerceVec3OrNull(lower["edge_world"]),
                    edgeDistance = UpdateNodeSupport.coerceDouble(lower["edge_distance"], Double.NaN),
                    heightDelta = -drop,
                    pathVersion = 0L,
                    frontEffectorId = inputString("front_effector_id", context, "left"),
                    rearEffectorId = inputString("rear_effector_id", context, "right"),
                    speedHint = speed,
                    targetHoldTicksRemaining = holdTicks,
                    contactWindowActive = true,
                    movementWindowActive = true,
                    collisionHalfLength = Double.NaN,
                    remainingContactFraction = 1.0 / 3.0,
                    pressDurationSec = 0.30,
                    slopeDurationSec = 0.30,
                    maxStepDrop = inputDouble("max_step_drop", context, 0.6),
                    templateSource = source,
                )
                return NodeOutput.fromAny(linkedMapOf("kind" to "step_down", "slice" to slice, "state" to legacyStairPathState(slice)))
            }
        }
        return NodeOutput.fromAny(none())
    }

    /**
     * The none result has a null slice and an empty state map, never a missing key.
     */
    private fun none(): Map<String, Any?> = linkedMapOf("kind" to "none", "slice" to null, "state" to emptyMap<String, Any?>())
}

/** What a step template slice says in brief: its kind, whether it commands anything, its rise and path signature. */
internal fun describeTemplateSlice(value: Any?): Map<String, Any?> = when (value) {
    is StepUpPrimitiveTemplateSliceData -> linkedMapOf(
        "kind" to "step_up", "active" to value.typedCommands.isNotEmpty(), "height_delta" to value.heightDelta,
        "path_signature" to value.pathSignature, "command_count" to value.typedCommands.size,
    )
    is StepDownPrimitiveTemplateSliceData -> linkedMapOf(
        "kind" to "step_down", "active" to value.typedCommands.isNotEmpty(), "height_delta" to value.heightDelta,
        "path_signature" to value.pathSignature, "command_count" to value.typedCommands.size,
    )
    else -> linkedMapOf("kind" to "none", "active" to false)
}

/**
 * Routes between two template slices ("a" and "b"): the first one that commands anything wins,
 * "a" on a tie; outputs which one ("a", "b" or "none") and the chosen slice.
 */
class TemplateComparisonNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val a = inputAny("a", context)
        val b = inputAny("b", context)
        val selected = when {
            // "a" is checked first, so it wins a tie. Only a slice with commands counts as active,
            // so non-slice inputs are never chosen.
            describeTemplateSlice(a)["active"] == true -> "a"
            describeTemplateSlice(b)["active"] == true -> "b"
            else -> "none"
        }
        return NodeOutput.fromAny(
            linkedMapOf("selected" to selected, "slice" to when (selected) { "a" -> a; "b" -> b; else -> null })
        )
    }
}

/** The brief descriptions of both template slices ("a" and "b") side by side, for the debugger. */
class TemplateComparisonDebugNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val a = describeTemplateSlice(inputAny("a", context))
        val b = describeTemplateSlice(inputAny("b", context))
        // Two non-slice inputs both describe as "none" and so count as the same kind.
        return NodeOutput.fromAny(linkedMapOf("a" to a, "b" to b, "same_kind" to (a["kind"] == b["kind"])))
    }
}

/**
 * Whether a stair path's last blocked reason says a descent is waiting to start (a reason naming
 * a pending descent, such as "descent_pending" or "descent_pending:edge"), case aside.
 */
internal fun isGenericStairDescentPendingBlockedReason(reason: String?): Boolean {
    // Null gives false. Both words are matched anywhere and in any order, after trimming and
    // lowercasing.
    val normalized = reason?.trim()?.lowercase() ?: return false
    return normalized.contains("descent") && normalized.contains("pending")
}
