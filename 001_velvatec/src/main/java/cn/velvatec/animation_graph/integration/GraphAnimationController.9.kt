package cn.velvatec.animation_graph.integration

import cn.velvatec.animation_graph.nodes.isGenericStairDescentPendingBlockedReason
import net.minecraft.world.phys.Vec3

open class GraphAnimationController {
    @Volatile
    private var meshCompRecoveryActivationPrelock: Boolean = false

    @Volatile
    private var meshCompRecoveryLatchedVisualFoot: String? = null

    @Volatile
    private var meshCompRecoveryLatchedFrontEffectorId: String? = null

    @Volatile
    private var meshCompRecoveryLatchedRearEffectorId: String? = null

    @Volatile
    private var meshCompRecoveryLatchedAssignmentGeneration: Long? = null

    @Volatile
    private var meshCompRecoveryLatchedAssignmentReason: String? = null

    @Volatile
    private var meshCompRecoveryLatchedEdgeDistance: Double? = null

    // Builds the stair body-path state map, falling back to latched mesh-recovery values
    // when the graph does not supply them. Returns null when there is no state at all.
    private fun buildCanonicalBodyPathStateMap(): Map<String, Any?>? {
        // The latch is refreshed from the graph before any read below, so the fallbacks further
        // down see the values captured on this same pass.
        captureMeshRecoveryBodyPathLatchFromGraph()

        val graphActive = readBooleanValue(getGraphParameter("spark.stair_path.active"))
        val takeoverActive = readBooleanValue(getGraphParameter("spark.stair_path.takeover.active"))
        val takeoverLiveActive = readBooleanValue(getGraphParameter("spark.stair_path.takeover.live_active"))
        val meshRecoveryVisible = isMeshRecoveryVisible()
        val genericStairHoldLatched = isGenericStairHoldLatched()
        val recoveryStateActive = shouldPublishGenericStairBodyPathRecoveryState(
            recoveryVisible = meshRecoveryVisible,
            genericStairHoldLatched = genericStairHoldLatched,
            meshRecoveryForwardPushSmoothingActive = isMeshRecoveryForwardPushSmoothingActive(),
            meshRecoveryActivationPrelock = meshCompRecoveryActivationPrelock,
            hasCompletedAscentHandoff = currentGenericStairCompletedAscentHandoff() != null
        )
        // Graph values always win; a latched value is used only when recoveryStateActive, so stale
        // latched data never leaks out once recovery ends.
        val path = readPathValue(getGraphParameter("spark.stair_path.path"))
            .ifEmpty { meshRecoveryLatchedPathOrEmpty().takeIf { recoveryStateActive } ?: emptyList() }
        val pathVersion = readLongValue(getGraphParameter("spark.stair_path.path_version"))
            ?: meshRecoveryLatchedPathVersionOrNull().takeIf { recoveryStateActive }
        val startGround = readVec3Value(getGraphParameter("spark.stair_path.start_ground"))
            ?: meshRecoveryLatchedStartGroundOrNull().takeIf { recoveryStateActive }
        val endGround = readVec3Value(getGraphParameter("spark.stair_path.end_ground"))
            ?: meshRecoveryLatchedEndGroundOrNull().takeIf { recoveryStateActive }
        val edgeDistance = readDoubleValue(getGraphParameter("spark.stair_path.edge_distance"))
            ?: if (recoveryStateActive) meshCompRecoveryLatchedEdgeDistance else null
        val visualFoot = normalizeSideValue(readStringValue(getGraphParameter("spark.stair_path.visual_foot")))
            ?: if (recoveryStateActive) meshCompRecoveryLatchedVisualFoot else null
        // Front effector resolution order: assignment id, then plain id, then the visual foot,
        // then the latched front effector (only while recovery is active).
        val frontEffectorId = normalizeSideValue(
            readStringValue(getGraphParameter("spark.stair_path.assignment.front_effector_id"))
        ) ?: normalizeSideValue(
            readStringValue(getGraphParameter("spark.stair_path.front_effector_id"))
        ) ?: visualFoot ?: if (recoveryStateActive) meshCompRecoveryLatchedFrontEffectorId else null
        // When no rear effector comes from the graph or the latch, it is derived as the opposite
        // side of the front effector; it stays null only if the front is null too.
        val rearEffectorId = normalizeSideValue(
            readStringValue(getGraphParameter("spark.stair_path.assignment.rear_effector_id"))
        ) ?: normalizeSideValue(
            readStringValue(getGraphParameter("spark.stair_path.rear_effector_id"))
        ) ?: (if (recoveryStateActive) meshCompRecoveryLatchedRearEffectorId else null) ?: run {
            frontEffectorId?.let(::oppositeStairForcedFootSide)
        }
        val assignmentGeneration = readLongValue(
            getGraphParameter("spark.stair_path.assignment.generation")
        ) ?: if (recoveryStateActive) meshCompRecoveryLatchedAssignmentGeneration else null
        val assignmentReason = readStringValue(
            getGraphParameter("spark.stair_path.assignment.reason")
        ) ?: if (recoveryStateActive) meshCompRecoveryLatchedAssignmentReason else null
        val speedHint = readFloatValue(getGraphParameter("spark.stair_path.speed_hint"))
        val lastReason = readStringValue(getGraphParameter("spark.stair_path.last_reason"))
        val lastBlockedReason = readStringValue(getGraphParameter("spark.stair_path.last_blocked_reason"))
        // Descent counts as pending if the graph flag is set or if the last blocked reason is one
        // of the descent-pending reasons.
        val graphDescentPending = readBooleanValue(
            getGraphParameter("spark.stair_path.descent_pending")
        ) || isGenericStairDescentPendingBlockedReason(lastBlockedReason)
        // While the generic stair hold is latched, progress is resolved with 0.5 passed as the
        // frozen activation progress.
        val takeoverProgress = resolveGenericStairBodyPathProgress(
            takeoverProgress = readFloatValue(getGraphParameter("spark.stair_path.takeover.progress")),
            genericStairHoldLatched = genericStairHoldLatched,
            activatedAtFrozenProgress = 0.5f
        )
        val takeoverDistance = readDoubleValue(getGraphParameter("spark.stair_path.takeover.distance"))
        val takeoverTotalDistance = readDoubleValue(getGraphParameter("spark.stair_path.takeover.total_distance"))
        val takeoverRemainingTime = readFloatValue(getGraphParameter("spark.stair_path.takeover.remaining_time"))
        val takeoverSpeed = readFloatValue(getGraphParameter("spark.stair_path.takeover.speed"))
        val takeoverInputYaw = readFloatValue(getGraphParameter("spark.stair_path.takeover.input_yaw"))
        val remainingVerticalDistance = readDoubleValue(
            getGraphParameter("spark.stair_path.takeover.remaining_vertical_distance")
        )
        val descentPhase = readStringValue(getGraphParameter("spark.stair_path.takeover.descent_phase"))
        val descentPhaseProgress = readFloatValue(
            getGraphParameter("spark.stair_path.takeover.descent_phase_progress")
        )
        val descentSlopeProgress = readFloatValue(
            getGraphParameter("spark.stair_path.takeover.descent_slope_progress")
        )
        val descentTotalDropY = readDoubleValue(
            getGraphParameter("spark.stair_path.takeover.descent_total_drop_y")
        )
        val descentSampledDropY = readDoubleValue(
            getGraphParameter("spark.stair_path.takeover.descent_sampled_drop_y")
        )

        // takeoverLiveActive, assignment fields, speed hint and the takeover numbers are left out
        // here, so they alone never produce a map.
        val hasAnyState =
            graphActive ||
                takeoverActive ||
                genericStairHoldLatched ||
                recoveryStateActive ||
                path.isNotEmpty() ||
                pathVersion != null ||
                startGround != null ||
                endGround != null ||
                edgeDistance != null ||
                visualFoot != null ||
                frontEffectorId != null ||
                rearEffectorId != null ||
                lastReason != null ||
                lastBlockedReason != null ||
                graphDescentPending
        // Null, not an empty map, signals that there is no stair body-path state.
        if (!hasAnyState) {
            return null
        }

        // A linked map keeps the key order below in the published result.
        return linkedMapOf(
            "active" to resolveGenericStairBodyPathActive(
                graphActive = graphActive,
                genericStairHoldLatched = genericStairHoldLatched,
                recoveryStateActive = recoveryStateActive
            ),
            "mode" to "stair",
            "path" to path.takeIf { it.isNotEmpty() },
            "path_version" to pathVersion,
            "start_ground" to startGround,
            "end_ground" to endGround,
            "edge_distance" to edgeDistance,
            "visual_foot" to (frontEffectorId ?: visualFoot),
            "front_effector_id" to frontEffectorId,
            "rear_effector_id" to rearEffectorId,
            "assignment_generation" to assignmentGeneration,
            "assignment_reason" to assignmentReason,
            "speed_hint" to speedHint,
            "last_reason" to lastReason,
            "last_blocked_reason" to lastBlockedReason,
            "descent_pending" to graphDescentPending.takeIf { it },
            "takeover_active" to takeoverActive,
            "takeover_live_active" to takeoverLiveActive,
            "hold_active" to genericStairHoldLatched,
            "recovery_state_active" to recoveryStateActive,
            "progress" to takeoverProgress,
            "distance" to takeoverDistance,
            "total_distance" to takeoverTotalDistance,
            "remaining_time" to takeoverRemainingTime,
            "speed" to takeoverSpeed,
            "input_yaw" to takeoverInputYaw,
            "remaining_vertical_distance" to remainingVerticalDistance,
            "descent_phase" to descentPhase,
            "descent_phase_progress" to descentPhaseProgress,
            "descent_slope_progress" to descentSlopeProgress,
            "descent_total_drop_y" to descentTotalDropY,
            "descent_sampled_drop_y" to descentSampledDropY
        ).filterValues { it != null }
    }
}
