/*
 * Keeps a planner-wide list of support segments with stable ids and picks, for each effector, the
 * segment its foot should land on. It also decides when that effector's planned path must be
 * rebuilt. The refresh functions run first: they carry ids over from the previous segments, raise
 * `profileVersion` when the set of segments changes, and record a rebuild reason. Selection then
 * reads `planner.supportSegments`, the gait policy's blocked ids and the per-effector
 * reservations. `assignPlannerSupport` and `clearPlannerReservation` write the choice into both
 * the effector runtime and the planner reservation so the two stay in step. All distances are
 * measured on the horizontal x/z plane along a forward direction, and S values are compared
 * against each segment's `startS`/`endS`.
 */
package cn.velvatec.animation.ik.foot_planning.planning

import cn.velvatec.animation.ik.foot_planning.model.PredictIkSupportSegment
import cn.velvatec.animation.ik.foot_planning.path.PredictIkPathSampler
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkEffectorRuntime
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkPlannerRuntime
import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Tolerances used by `scoreSupportMatch`. A new segment whose start, end or height differs from a
 * previous one by more than these cannot inherit that segment's id.
 */
private const val SUPPORT_MATCH_START_TOLERANCE = 0.16
private const val SUPPORT_MATCH_END_TOLERANCE = 0.16
private const val SUPPORT_MATCH_HEIGHT_TOLERANCE = 0.10
private const val SUPPORT_AHEAD_EPSILON = 0.04
private const val SUPPORT_BUDGET_REACH_TOLERANCE = 0.04
private const val SUPPORT_RAISED_BUDGET_HEIGHT_THRESHOLD = 0.05
/**
 * Forward distance in blocks that triggers both `live_start_advanced` and
 * `stale_projection_near_start` in `resolveStairReplicaPathRebuildReason`.
 */
private const val SUPPORT_START_ADVANCE_REBUILD = 0.1
/**
 * Horizontal distance of the live start from the old start-to-end segment beyond which
 * `path_lateral_drift` is returned.
 */
private const val SUPPORT_PATH_LATERAL_DRIFT_REBUILD = 0.14
/**
 * Target shift that allows `target_shifted` early in a step, but only when the requested forward
 * distance also changed.
 */
private const val SUPPORT_TARGET_SHIFT_REBUILD = 0.1
private const val SUPPORT_START_REBUILD_PROGRESS_MAX = 0.12f
private const val SUPPORT_TARGET_AHEAD_REBUILD_PROGRESS_MAX = 0.12f
private const val SUPPORT_PASSED_TARGET_REBUILD_PROGRESS_MAX = 0.2f
private const val SUPPORT_TARGET_SHIFT_REBUILD_PROGRESS_MAX = 0.05f
/**
 * Target shift that returns `target_shifted` at any progress.
 */
private const val SUPPORT_LATE_TARGET_SHIFT_REBUILD = 0.3

/**
 * Returns the signed horizontal distance from `start` to `end` along the normalised x/z part of
 * `forwardDirWorld`; y is ignored. It is negative when `end` lies behind `start`. It is null if
 * either point is null or the direction has almost no horizontal length. Example: start (0,0,0),
 * end (3,5,4), direction (0,1,2) normalises to (0,1), so the result is 4.
 */
internal fun projectForwardDistance(
    start: Vec3?,
    end: Vec3?,
    forwardDirWorld: Vec3,
): Double? {
    if (start == null || end == null) {
        return null
    }

    val forwardDirLengthSq: Double = forwardDirWorld.x * forwardDirWorld.x + forwardDirWorld.z * forwardDirWorld.z
    if (!forwardDirLengthSq.isFinite() || forwardDirLengthSq <= 1e-8) {
        return null
    }
    val forwardDirInvLen: Double = 1.0 / sqrt(forwardDirLengthSq)
    val forwardDirX: Double = forwardDirWorld.x * forwardDirInvLen
    val forwardDirZ: Double = forwardDirWorld.z * forwardDirInvLen

    val dx: Double = end.x - start.x
    val dz: Double = end.z - start.z
    return dx * forwardDirX + dz * forwardDirZ
}

/**
 * Returns the horizontal distance from `point` to the x/z segment. The projection is clamped, so
 * points beyond either end measure to that endpoint. Example: segment (0,0)→(4,0), point x=6, z=3
 * gives alpha 24/16=1.5, clamped to 1, so the distance is √13≈3.61. It returns null for null
 * inputs or a segment of near-zero length.
 */
internal fun projectPlanarDistanceToSegment(
    point: Vec3?,
    segmentStart: Vec3?,
    segmentEnd: Vec3?,
): Double? {
    if (point == null || segmentStart == null || segmentEnd == null) {
        return null
    }

    val segmentDx: Double = segmentEnd.x - segmentStart.x
    val segmentDz: Double = segmentEnd.z - segmentStart.z
    val segmentLengthSq: Double = segmentDx * segmentDx + segmentDz * segmentDz
    if (!segmentLengthSq.isFinite() || segmentLengthSq <= 1e-8) {
        return null
    }

    val pointDx: Double = point.x - segmentStart.x
    val pointDz: Double = point.z - segmentStart.z
    val alpha: Double = (((pointDx * segmentDx) + (pointDz * segmentDz)) / segmentLengthSq).coerceIn(0.0, 1.0)

    val projectedX: Double = segmentStart.x + segmentDx * alpha
    val projectedZ: Double = segmentStart.z + segmentDz * alpha
    val dx: Double = point.x - projectedX
    val dz: Double = point.z - projectedZ
    val distanceSq: Double = dx * dx + dz * dz
    return if (distanceSq.isFinite()) kotlin.math.sqrt(distanceSq) else null
}

/**
 * Turns a forward distance measured from `startGround` into an S value by adding how far
 * `startGround` is ahead of the anchor. If the anchor is missing or the direction is degenerate,
 * that advance counts as 0. Example: preferred 0.5 with the start 0.3 ahead of the anchor gives
 * 0.8.
 */
internal fun resolvePredictIkPreferredSupportDistanceS(
    anchorGround: Vec3?,
    startGround: Vec3,
    forwardDirWorld: Vec3,
    preferredForwardDistance: Double?,
): Double? {
    if (preferredForwardDistance == null) return null
    if (!preferredForwardDistance.isFinite()) return null
    val startAdvance: Double = projectForwardDistance(anchorGround, startGround, forwardDirWorld)
        ?.takeIf { it.isFinite() } ?: 0.0
    return (preferredForwardDistance + startAdvance).takeIf { it.isFinite() }
}

/**
 * Picks the S target inside the segment by clamping the preferred S to [startS, endS], or uses the
 * midpoint when there is no preference. Example: a segment of 1.0–1.4 with preferred S 0.8 gives
 * 1.0; with no preference it gives 1.2.
 */
internal fun resolvePredictIkSupportTargetS(
    anchorGround: Vec3?,
    startGround: Vec3,
    forwardDirWorld: Vec3,
    support: PredictIkSupportSegment,
    preferredForwardDistance: Double?,
): Double {
    return resolvePredictIkPreferredSupportDistanceS(
        anchorGround = anchorGround,
        startGround = startGround,
        forwardDirWorld = forwardDirWorld,
        preferredForwardDistance = preferredForwardDistance,
    )?.coerceIn(support.startS, support.endS)
        ?: ((support.startS + support.endS) * 0.5)
}

internal fun clearPlannerReservation(planner: PredictIkPlannerRuntime, runtime: PredictIkEffectorRuntime) {
    // Remembers the support just released as the last completed one, keeping the earlier value
    // when nothing was assigned.
    runtime.lastCompletedSupportId = runtime.assignedSupportId ?: runtime.lastCompletedSupportId
    planner.reservationFor(runtime.effectorId).let { reservation ->
        reservation.supportId = null
        reservation.targetGround = null
        // The reservation keeps the current profile version while the runtime's is reset.
        // `Long.MIN_VALUE` marks "no generation", which makes the next `assignPlannerSupport`
        // allocate a fresh one.
        reservation.profileVersion = planner.profileVersion
        reservation.assignmentGeneration = Long.MIN_VALUE
        reservation.preferredForwardDistance = null
    }
    runtime.assignedSupportId = null
    runtime.plannedTargetGround = null
    runtime.plannerProfileVersion = Long.MIN_VALUE
    runtime.assignmentGeneration = Long.MIN_VALUE
    runtime.lastRequestedForwardDistance = null
}

/**
 * Writes the same support id, target, profile version, generation and requested distance into both
 * the runtime and the planner reservation. Selection and rebuild checks read both sides and expect
 * them to match.
 */
internal fun assignPlannerSupport(
    planner: PredictIkPlannerRuntime,
    runtime: PredictIkEffectorRuntime,
    selectedSupport: PredictIkSupportSegment,
    targetGround: Vec3 = selectedSupport.centerGround,
    preferredDistance: Double? = null,
) {
    val support = selectedSupport
    val targetGroundWorld = targetGround
    val preferredForwardDistance = preferredDistance
    val supportChanged = runtime.assignedSupportId != support.supportId
    // The target counts as changed when there was no earlier target or it moved more than 0.1
    // blocks. Smaller moves keep the generation.
    val targetChanged = runtime.plannedTargetGround?.distanceTo(targetGroundWorld)?.let { it > 0.1 } ?: true
    // Keep the current generation only while support and target stay the same.
    val assignmentGeneration =
        if (supportChanged || targetChanged || runtime.assignmentGeneration == Long.MIN_VALUE) {
            planner.allocateAssignmentGeneration()
        } else {
            runtime.assignmentGeneration
        }
    runtime.assignedSupportId = support.supportId
    runtime.plannedTargetGround = targetGroundWorld
    runtime.plannerProfileVersion = planner.profileVersion
    runtime.assignmentGeneration = assignmentGeneration
    runtime.lastRequestedForwardDistance = preferredForwardDistance
    planner.reservationFor(runtime.effectorId).let { reservation ->
        reservation.supportId = support.supportId
        reservation.targetGround = targetGroundWorld
        reservation.profileVersion = planner.profileVersion
        reservation.assignmentGeneration = assignmentGeneration
        reservation.preferredForwardDistance = preferredForwardDistance
    }
}

/**
 * Stabilises the ids of the profile's supports against the planner's current list, then updates
 * the anchor, the segments and the build tick. The version is raised on the first anchor or on any
 * topology change. The rebuild reason is chosen in priority order: empty, changed, anchor
 * advanced, stable.
 */
internal fun refreshPredictIkSupportProfile(
    planner: PredictIkPlannerRuntime,
    profile: PredictIkPathSampler.PredictIkSupportProfile?,
    anchorGround: Vec3,
    currentGameTick: Long,
    anchorAdvanceThreshold: Double,
): PredictIkPathSampler.PredictIkSupportProfile? {
    val previousSupports: List<PredictIkSupportSegment> = planner.supportSegments
    val rawSupports: List<PredictIkSupportSegment> = profile?.supports ?: emptyList()
    val stabilizedSupports: List<PredictIkSupportSegment> = stabilizeSupportSegments(
        previous = previousSupports,
        current = rawSupports,
        plannerState = planner,
    )
    val supportTopologyChanged: Boolean = !areSupportSegmentsEquivalent(
        previous = previousSupports,
        current = stabilizedSupports,
    )
    // Without a previous anchor, or without a profile or a usable forward direction, the
    // projection is null. The drift then counts as infinite, so a non-empty, unchanged list is
    // reported as `planner_anchor_advanced`.
    val plannerAnchorDrift: Double = projectForwardDistance(
        start = planner.anchorGround,
        end = anchorGround,
        forwardDirWorld = profile?.forwardDirWorld ?: Vec3.ZERO,
    ) ?: Double.POSITIVE_INFINITY

    if (planner.anchorGround == null || supportTopologyChanged) {
        planner.profileVersion += 1L
    }
    planner.anchorGround = anchorGround
    planner.supportSegments = stabilizedSupports
    planner.lastProfileBuildTick = currentGameTick
    planner.lastRebuildReason = when {
        stabilizedSupports.isEmpty() -> "empty_support_profile"
        supportTopologyChanged -> "planner_profile_changed"
        plannerAnchorDrift > anchorAdvanceThreshold -> "planner_anchor_advanced"
        else -> "planner_profile_stable"
    }
    // Returns the profile with the id-stabilised supports. A null profile returns null, but the
    // planner is still updated with an empty list.
    return profile?.copy(supports = stabilizedSupports)
}

/**
 * Does the same work as `refreshPredictIkSupportProfile` for a bare list of supports. The
 * difference is that there is no profile to supply a forward direction.
 */
internal fun refreshPredictIkSupportSnapshot(
    planner: PredictIkPlannerRuntime,
    supports: List<PredictIkSupportSegment>,
    anchorGround: Vec3,
    currentGameTick: Long,
    anchorAdvanceThreshold: Double,
): List<PredictIkSupportSegment> {
    val previousSupports: List<PredictIkSupportSegment> = planner.supportSegments
    val stabilizedSupports: List<PredictIkSupportSegment> = stabilizeSupportSegments(
        previous = previousSupports,
        current = supports,
        plannerState = planner,
    )
    val supportTopologyChanged: Boolean = !areSupportSegmentsEquivalent(
        previous = previousSupports,
        current = stabilizedSupports,
    )
    // Drift is measured along the planar movement of the anchor since the last snapshot.
    val anchorDrift: Double = projectForwardDistance(
        start = planner.anchorGround,
        end = anchorGround,
        forwardDirWorld = planner.anchorGround?.let { previous ->
            val delta: Vec3 = anchorGround.subtract(previous)
            // Because the anchor's own horizontal movement is used as the direction, the projected
            // drift equals the horizontal distance the anchor moved.
            Vec3(delta.x, 0.0, delta.z)
        } ?: Vec3.ZERO,
    ) ?: Double.POSITIVE_INFINITY

    if (planner.anchorGround == null || supportTopologyChanged) {
        planner.profileVersion += 1L
    }
    planner.anchorGround = anchorGround
    planner.supportSegments = stabilizedSupports
    planner.lastProfileBuildTick = currentGameTick
    planner.lastRebuildReason = when {
        stabilizedSupports.isEmpty() -> "empty_support_profile"
        supportTopologyChanged -> "planner_profile_changed"
        anchorDrift > anchorAdvanceThreshold -> "planner_anchor_advanced"
        else -> "planner_profile_stable"
    }
    return stabilizedSupports
}

/**
 * Compares the lists pair by pair in list order, so the same segments in a different order count
 * as changed. Ids must match, S bounds must be within 0.08 and heights within 0.05.
 */
internal fun areSupportSegmentsEquivalent(
    previous: List<PredictIkSupportSegment>,
    current: List<PredictIkSupportSegment>,
): Boolean {
    if (previous.size != current.size) {
        return false
    }

    return previous.zip(current).all { (a, b) ->
        a.supportId == b.supportId &&
            abs(a.startS - b.startS) <= 0.08 &&
            abs(a.endS - b.endS) <= 0.08 &&
            abs(a.supportY - b.supportY) <= 0.05
    }
}

/**
 * Convenience wrapper that discards the diagnostic lists and reason, returning only the chosen
 * segment.
 */
internal fun selectSharedPredictIkSupportSegment(
    planner: PredictIkPlannerRuntime,
    startGround: Vec3,
    forwardDirWorld: Vec3,
    runtime: PredictIkEffectorRuntime,
    otherRuntimes: Collection<PredictIkEffectorRuntime> = emptyList(),
    preferredForwardDistance: Double? = null,
    gaitPolicy: PredictIkGaitPolicy = resolvePredictIkGaitPolicy(planner.activeGaitPolicyId),
    reservedSupportIds: Set<String> = emptySet(),
): PredictIkSupportSegment? {
    return evaluateSharedPredictIkSupportSelection(
        planner = planner,
        startGround = startGround,
        forwardDirWorld = forwardDirWorld,
        runtime = runtime,
        otherRuntimes = otherRuntimes,
        preferredForwardDistance = preferredForwardDistance,
        gaitPolicy = gaitPolicy,
        reservedSupportIds = reservedSupportIds,
    ).selectedSupport
}

internal fun evaluateSharedPredictIkSupportSelection(
    planner: PredictIkPlannerRuntime,
    startGround: Vec3,
    forwardDirWorld: Vec3,
    runtime: PredictIkEffectorRuntime,
    otherRuntimes: Collection<PredictIkEffectorRuntime> = emptyList(),
    preferredForwardDistance: Double? = null,
    gaitPolicy: PredictIkGaitPolicy = resolvePredictIkGaitPolicy(planner.activeGaitPolicyId),
    reservedSupportIds: Set<String> = emptySet(),
): PredictIkSupportSelection {
    // Cleared so the reason reflects only this call. Later steps overwrite it, so a budget failure
    // replaces a blocking reason.
    planner.conflictResolutionReason = null
    if (planner.supportSegments.isEmpty()) {
        return PredictIkSupportSelection(selectedSupport = null)
    }

    // The selecting effector always comes first. Other runtimes with the same effector id are
    // dropped to avoid duplicates.
    val effectors: List<PredictIkEffectorRuntime> = listOf(runtime) +
        otherRuntimes.filterNot { it.effectorId == runtime.effectorId }
    // Ids blocked by the gait policy are merged with the reservations the caller passes in.
    val blockedSupportIds: Set<String> = gaitPolicy.blockedSupportIds(
        planner,
        runtime,
        effectors,
    ) + reservedSupportIds
    val currentReservedId: String? = planner.reservationFor(runtime.effectorId).supportId
    val epsilon: Double = 0.04
    // A preferred distance that is missing, non-finite or at most 0.04 means "no budget".
    // Selection then falls back to the assigned, reserved or first forward segment.
    val selectionPreferredForwardDistance: Double? = preferredForwardDistance
        ?.takeIf { it.isFinite() && it > epsilon }
    val preferredDistanceS: Double? = resolvePredictIkPreferredSupportDistanceS(
        anchorGround = planner.anchorGround,
        startGround = startGround,
        forwardDirWorld = forwardDirWorld,
        preferredForwardDistance = selectionPreferredForwardDistance,
    )
    // Candidates are segments whose centre lies more than 0.04 ahead of the start and that share
    // at least one lane bit with the effector. With a degenerate forward direction every
    // projection is null and no segment qualifies.
    val forwardCandidates = planner.supportSegments
        .mapNotNull { support ->
            val ahead: Double = projectForwardDistance(
                start = startGround,
                end = support.centerGround,
                forwardDirWorld = forwardDirWorld,
            ) ?: return@mapNotNull null
            val laneCompatible: Boolean = (support.laneMask and runtime.spec.laneMask) != 0
            if (ahead > epsilon && laneCompatible) support else null
        }
    val unblockedForwardCandidates = forwardCandidates.filter { support ->
        !blockedSupportIds.contains(support.supportId)
    }
    // Blocked segments are skipped when possible. If every forward candidate is blocked, they are
    // all used anyway rather than returning nothing.
    val preferredCandidates = if (unblockedForwardCandidates.isNotEmpty()) {
        if (unblockedForwardCandidates.size != forwardCandidates.size) {
            planner.conflictResolutionReason = "blocked_support_reservation"
        }
        unblockedForwardCandidates
    } else {
        planner.conflictResolutionReason = "all_forward_supports_blocked"
        forwardCandidates
    }
    // Keeps only segments that begin at or before the budgeted S plus 0.04. If none remain, the
    // budgeted branch selects nothing.
    val budgetReachableCandidates = if (preferredDistanceS != null) {
        val support = preferredCandidates.filter { candidate ->
            candidate.startS <= preferredDistanceS + epsilon
        }
        if (support.isEmpty() && preferredCandidates.isNotEmpty()) {
            planner.conflictResolutionReason = "budget_unreachable_supports"
        }
        support
    } else {
        preferredCandidates
    }

    val selected = when {
        // Closest to the budget, with a small bias towards the assigned and then the reserved support.
        preferredDistanceS != null -> budgetReachableCandidates.minByOrNull { support ->
            val targetS: Double = preferredDistanceS.coerceIn(support.startS, support.endS)
            // Example: budget S 1.0. The assigned segment [0.6,0.9] costs 0.1+0 = 0.1; the
            // reserved segment [0.95,1.3] costs 0+0.01 = 0.01. The reserved one wins.
            abs(targetS - preferredDistanceS) + when (support.supportId) {
                runtime.assignedSupportId -> 0.0
                currentReservedId -> 0.01
                else -> 0.02
            }
        }
        else -> runtime.assignedSupportId?.let { assignedId ->
            planner.supportSegments.firstOrNull { support ->
                support.supportId == assignedId &&
                    (projectForwardDistance(
                        start = startGround,
                        end = support.centerGround,
                        forwardDirWorld = forwardDirWorld,
                    ) ?: Double.NEGATIVE_INFINITY) > epsilon &&
                    !blockedSupportIds.contains(support.supportId)
            }
        } ?: currentReservedId?.let { reservedId ->
            if (blockedSupportIds.contains(reservedId)) {
                null
            } else {
                planner.supportSegments.firstOrNull { support ->
                    support.supportId == reservedId &&
                        (projectForwardDistance(
                            start = startGround,
                            end = support.centerGround,
                            forwardDirWorld = forwardDirWorld,
                        ) ?: Double.NEGATIVE_INFINITY) > epsilon
                }
            }
        } ?: planner.supportSegments.firstOrNull { support ->
            val ahead: Double = projectForwardDistance(
                start = startGround,
                end = support.centerGround,
                forwardDirWorld = forwardDirWorld,
            ) ?: Double.NEGATIVE_INFINITY
            ahead > epsilon && !blockedSupportIds.contains(support.supportId)
        } ?: planner.supportSegments.firstOrNull { support ->
            val ahead: Double = projectForwardDistance(
                start = startGround,
                end = support.centerGround,
                forwardDirWorld = forwardDirWorld,
            ) ?: Double.NEGATIVE_INFINITY
            ahead > epsilon
        }
    }
    // Returns the choice together with the forward and unblocked candidate lists, the blocked ids
    // and the final conflict reason.
    return PredictIkSupportSelection(
        selected,
        forwardCandidates,
        unblockedForwardCandidates,
        blockedSupportIds,
        planner.conflictResolutionReason,
    )
}

/**
 * Returns the first reason that applies, in a fixed order, or null to keep the current path. Most
 * checks only apply early in the step. By progress 0.2 only `missing_path` and a shift above 0.3
 * can still trigger a rebuild.
 */
internal fun resolveStairReplicaPathRebuildReason(
    runtime: PredictIkEffectorRuntime,
    liveStartGround: Vec3,
    currentFootWorld: Vec3,
    forwardDirWorld: Vec3,
    plannerProfileVersion: Long,
    support: PredictIkSupportSegment?,
    targetGround: Vec3? = support?.centerGround,
    preferredForwardDistance: Double? = null,
    projectedProgress: Float? = null,
    supportClaimedByOther: Boolean = false,
): String? {
    // A missing or non-finite progress counts as 0, the start of the step, which lets every
    // early-step check apply.
    val progress: Float = projectedProgress
        ?.takeIf { it.isFinite() }
        ?.coerceIn(0.0f, 1.0f)
        ?: 0.0f

    if (runtime.path.isEmpty()) {
        return "missing_path"
    }

    // A null `lastPathStartWorld` or a degenerate direction yields null, which skips this check.
    val liveStartForwardDrift: Double? =
        projectForwardDistance(runtime.lastPathStartWorld, liveStartGround, forwardDirWorld)
    val startRebuildProgressMax = 0.12f
    if (liveStartForwardDrift != null &&
        liveStartForwardDrift > SUPPORT_START_ADVANCE_REBUILD &&
        progress <= startRebuildProgressMax
    ) {
        return "live_start_advanced"
    }

    // Positive when the current foot is forward of the old path start. Beyond 0.1 blocks in the
    // first 5% of progress, the path no longer matches where the foot is.
    val footBehindStart: Double? =
        projectForwardDistance(runtime.lastPathStartWorld, currentFootWorld, forwardDirWorld)
    val nearStartProgressMax = 0.05f
    if (footBehindStart != null &&
        footBehindStart > SUPPORT_START_ADVANCE_REBUILD &&
        progress <= nearStartProgressMax
    ) {
        return "stale_projection_near_start"
    }

    // Measures how far the live start sits sideways from the old start-to-end segment. A missing
    // end or a zero-length segment skips the check.
    val startLateralDrift: Double? =
        projectPlanarDistanceToSegment(
            point = liveStartGround,
            segmentStart = runtime.lastPathStartWorld,
            segmentEnd = runtime.lastEndGroundWorld,
        )
    val lateralRebuildProgressMax = 0.12f
    if (startLateralDrift != null &&
        startLateralDrift > SUPPORT_PATH_LATERAL_DRIFT_REBUILD &&
        progress <= lateralRebuildProgressMax
    ) {
        return "path_lateral_drift"
    }

    val targetAhead: Double? = projectForwardDistance(
        start = liveStartGround,
        end = targetGround,
        forwardDirWorld = forwardDirWorld,
    )
    val targetNotAheadProgressMax = 0.12f
    // A missing target or degenerate direction counts as "not ahead", so a target-less call
    // rebuilds while progress is at most 0.12.
    if ((targetAhead == null || targetAhead <= 0.04) && progress <= targetNotAheadProgressMax) {
        return "target_not_ahead"
    }

    val passedTargetProgressMax = 0.20f
    val footToTargetForward: Double? = projectForwardDistance(
        start = currentFootWorld,
        end = targetGround,
        forwardDirWorld = forwardDirWorld,
    )
    // The foot is within 0.04 of the target, or already past it along the forward direction.
    if (footToTargetForward != null &&
        footToTargetForward <= 0.04 &&
        progress <= passedTargetProgressMax
    ) {
        return "foot_passed_target"
    }

    // The stability and shift flags decide whether a target-shift reason is returned.
    val targetShiftDistance: Double? =
        targetGround?.let { runtime.lastEndGroundWorld?.distanceTo(it) }
    if (targetShiftDistance != null) {
        // The request counts as stable when both distances are null or both differ by at most
        // 0.10. A change between null and a value counts as unstable.
        val requestedDistanceStable: Boolean =
            when {
                preferredForwardDistance == null && runtime.lastRequestedForwardDistance == null -> true
                preferredForwardDistance != null &&
                    runtime.lastRequestedForwardDistance != null ->
                    abs(preferredForwardDistance - runtime.lastRequestedForwardDistance!!) <= 0.10

                else -> false
            }
        val lateTargetShiftRebuild: Boolean =
            targetShiftDistance > SUPPORT_LATE_TARGET_SHIFT_REBUILD
        // Example: shift 0.2 at progress 0.03 with the request changing from 0.7 to 0.5 (unstable)
        // rebuilds. The same shift at progress 0.1 returns null.
        val earlyTargetShiftRebuild: Boolean =
            (
                progress <= 0.05f &&
                    targetShiftDistance > SUPPORT_TARGET_SHIFT_REBUILD &&
                    !requestedDistanceStable
                )
        if (lateTargetShiftRebuild || earlyTargetShiftRebuild) {
            return "target_shifted"
        }
    }

    return null

}

/**
 * Gives each new segment a stable id. It reuses the id of the best-matching previous segment, or
 * allocates a new id from the planner.
 */
private fun stabilizeSupportSegments(
    previous: List<PredictIkSupportSegment>,
    current: List<PredictIkSupportSegment>,
    plannerState: PredictIkPlannerRuntime,
): List<PredictIkSupportSegment> {
    // No new supports gives an empty list, so all previous ids are dropped.
    if (current.isEmpty()) {
        return emptyList()
    }
    if (previous.isEmpty()) {
        // With no history, every segment gets a freshly allocated id.
        return current.map { candidate -> candidate.copy(supportId = plannerState.allocateSupportId()) }
    }

    // Each new support takes over the id of its closest still unmatched previous support.
    val unmatchedPrevious = previous.toMutableList()
    // Matching is greedy in list order. An earlier segment can take a previous id that a later
    // segment would have matched better. Each previous segment is used at most once.
    return current.map { candidate ->
        val matched = unmatchedPrevious
            .mapNotNull { existing ->
                scoreSupportMatch(existing, candidate)?.let { score ->
                    existing to score
                }
            }
            .minByOrNull { (_, score) -> score }
            ?.first

        if (matched != null) {
            unmatchedPrevious.remove(matched)
            candidate.copy(supportId = matched.supportId)
        } else {
            candidate.copy(supportId = plannerState.allocateSupportId())
        }
    }
}

/**
 * Returns null when start, end or height differ beyond tolerance. Otherwise it returns a cost
 * where height counts double. Example: differences of 0.05, 0.1 and 0.02 give 0.05+0.1+0.04 =
 * 0.19.
 */
private fun scoreSupportMatch(
    previous: PredictIkSupportSegment,
    current: PredictIkSupportSegment,
): Double? {
    val startDistance: Double = abs(previous.startS - current.startS)
    val endDistance: Double = abs(previous.endS - current.endS)
    val heightDistance: Double = abs(previous.supportY - current.supportY)
    if (startDistance > SUPPORT_MATCH_START_TOLERANCE) return null
    if (endDistance > SUPPORT_MATCH_END_TOLERANCE) return null
    if (heightDistance > SUPPORT_MATCH_HEIGHT_TOLERANCE) return null
    return startDistance + endDistance + heightDistance * 2.0
}
