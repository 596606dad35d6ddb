package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.ik.foot_planning.model.PredictIkFootPathPoint
import cn.velvatec.animation.root_motion.source.PredictIkPathTakeoverSource
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player

class GraphAnimationController{
    @Volatile
    private var genericStairHoldBoundaryBlockedPathVersion: Long = 0L
    @Volatile
    private var genericStairHoldBoundaryBlockedPathSignature: Long = 0L

    @Volatile
    private var genericStairJumpPresentationBlockedPathVersion: Long = 0L

    @Volatile
    private var genericStairJumpPresentationBlockedPathSignature: Long = 0L

    private var predictIkTakeoverStickyPublish: PredictIkTakeoverPublishedState? = null

    private var lastFinishedGenericStairPathVersion: Long = 0L
    private var lastFinishedGenericStairPathSignature: Long = 0L

    /**
     * Only a Player animatable can trigger suppression; any other animatable returns false.
     */
    private fun shouldSuppressClientPlayerPredictIkFootTakeoverFallback(
        genericFootTakeoverProtocolPresent: Boolean
    ): Boolean {
        val player = getAnimatable().getAnimatable() as? Player ?: return false
        return shouldSuppressClientPlayerPredictIkFootTakeoverFallback(
            isClientLocalPlayer = true,
            isClientSide = player.level().isClientSide,
            genericFootTakeoverProtocolPresent = genericFootTakeoverProtocolPresent
        )
    }

    /**
     * isLocalPlayer is read only on the client side, so server players always pass false for it.
     */
    private fun shouldSuppressClientPlayerPredictIkGenericStairTakeoverSource(
        genericFootTakeoverRequested: Boolean,
        hasActivePredictIkGenericStairTakeoverSource: Boolean
    ): Boolean {
        val player = getAnimatable().getAnimatable() as? Player
            ?: return false
        return shouldSuppressClientPlayerPredictIkGenericStairTakeoverSource(
            isClientLocalPlayer = true,
            isClientSide = player.level().isClientSide,
            isLocalPlayer = player.level().isClientSide && player.isLocalPlayer(),
            genericFootTakeoverRequested = genericFootTakeoverRequested,
            hasActivePredictIkGenericStairTakeoverSource = hasActivePredictIkGenericStairTakeoverSource
        )
    }

    private fun resolveGenericStairTakeoverCandidate(
        graph: ParallelGraphInstance,
        activeSource: PredictIkPathTakeoverSource?
    ): PredictIkTakeoverCandidate? {
        // An empty sampled path never yields a candidate; the surrounding stair flags are read
        // only to trace why.
        val path = readPathPoints(graph, "spark.stair_path.path")
            .ifEmpty {
                val stairPathActive = readGraphBoolean(graph, false, "spark.stair_path.active")
                val stairMovementWindowActive = readGraphBoolean(graph, false, "spark.stair_path.movement_window_active")
                val stairPathVersionRaw = readGraphRaw(graph, "spark.stair_path.path_version")
                val stairTakeoverActive = readGraphBoolean(
                    graph,
                    false,
                    "spark.stair_path.takeover.active",
                    "spark.predict_ik.root_motion_takeover.active"
                )
                val stairTakeoverLiveActive = readGraphBoolean(graph, false, "spark.stair_path.takeover.live_active")
                val stairTakeoverPathVersion = readGraphLong(
                    graph,
                    Long.MIN_VALUE,
                    "spark.stair_path.takeover.path_version",
                    "spark.predict_ik.root_motion_takeover.path_version"
                )
                val stairTakeoverProgress = readGraphDouble(
                    graph,
                    Double.NaN,
                    "spark.stair_path.takeover.progress",
                    "spark.predict_ik.root_motion_takeover.progress"
                )
                tracePredictIkRelease(
                    "controller_takeover_candidate",
                    "side=stair accepted=false reason=empty_path_generic stairPathActive=$stairPathActive " +
                        "movementWindow=$stairMovementWindowActive pathVersionRaw=${stairPathVersionRaw ?: "null"} " +
                    "takeoverActive=$stairTakeoverActive takeoverLive=$stairTakeoverLiveActive " +
                        "takeoverPathVersion=$stairTakeoverPathVersion takeoverProgress=${formatDebugScalar(stairTakeoverProgress)}"
                )
                return null
            }
        // Without a published path_version, the path's own hashCode stands in as its version, so
        // the same points keep comparing equal across ticks.
        val pathVersion = readGraphLong(graph, path.hashCode().toLong(), "spark.stair_path.path_version")
        val forwardHeld = isForwardHeldForGenericStairTakeover()
        val pathSignature = computeStairTakeoverPathSignature(path.map { it.pointWorld })
        val targetSignature = computeStairTakeoverTargetSignature(path.map { it.pointWorld })
        // A hold-boundary block rejects the path only when no active source exists at all; any
        // active source, stair or not, lets the path through this check.
        if (shouldRejectGenericStairHoldBoundaryPath(
                sampledPathVersion = pathVersion,
                sampledPathSignature = pathSignature,
                blockedPathVersion = genericStairHoldBoundaryBlockedPathVersion,
                blockedPathSignature = genericStairHoldBoundaryBlockedPathSignature,
                activeSourceMatches = activeSource?.effectorId.equals("stair", ignoreCase = true)
            ) && activeSource == null
        ) {
            tracePredictIkRelease(
                "controller_takeover_candidate",
                "side=stair accepted=false reason=generic_hold_boundary_blocked_path_version " +
                    "pathVersion=$pathVersion pathSize=${path.size} pathSignature=$pathSignature " +
                    "blockedVersion=$genericStairHoldBoundaryBlockedPathVersion " +
                    "blockedSignature=$genericStairHoldBoundaryBlockedPathSignature"
            )
            return null
        }
        // Unlike the hold-boundary check, the jump-presentation block applies whether or not a
        // source is active.
        if (shouldRejectGenericStairJumpPresentationPath(
                sampledPathVersion = pathVersion,
                sampledPathSignature = pathSignature,
                blockedPathVersion = genericStairJumpPresentationBlockedPathVersion,
                blockedPathSignature = genericStairJumpPresentationBlockedPathSignature,
                activeSourceMatches = activeSource?.effectorId.equals("stair", ignoreCase = true)
            )
        ) {
            tracePredictIkRelease(
                "controller_takeover_candidate",
                "side=stair accepted=false reason=generic_jump_presentation_blocked_path " +
                    "pathVersion=$pathVersion pathSize=${path.size} pathSignature=$pathSignature " +
                    "blockedVersion=$genericStairJumpPresentationBlockedPathVersion " +
                    "blockedSignature=$genericStairJumpPresentationBlockedPathSignature"
            )
            return null
        }
        val active = readGraphBoolean(
            graph,
            false,
            "spark.stair_path.active",
            "spark.stair_path.movement_window_active"
        )
        // An active stair source is reused only when its version and track signatures agree with
        // the sampled path; a reused source keeps its traveled distance instead of
        // re-bootstrapping.
        val matchingActiveSource = activeSource?.takeIf {
            it.effectorId.equals("stair", ignoreCase = true) &&
                shouldReuseGenericStairTakeoverSource(
                    candidatePathVersion = pathVersion,
                    candidatePathSignature = pathSignature,
                    candidateTargetSignature = targetSignature,
                    sourcePathVersion = it.pathVersion,
                    sourcePathSignature = computeStairTakeoverPathSignature(it.trackPointsCopy()),
                    sourceTargetSignature = computeStairTakeoverTargetSignature(
                        it.trackPointsCopy(),
                    )
                )
        }
        // A sticky publish counts only for the same stair path version and while it is not
        // terminal.
        val matchingStickyPublish = predictIkTakeoverStickyPublish
            ?.takeIf {
                it.effectorId.equals("stair", ignoreCase = true) &&
                    it.pathVersion == pathVersion &&
                    !isPredictIkTakeoverPublishedStateTerminal(it)
            }
        val rootMotionPath = resolveGenericStairTakeoverRootMotionPath(path)
        val hasAuthoredLiftGeometry = hasGenericStairAuthoredLiftGeometry(rootMotionPath)
        val genericStairDescentUpperDistance = resolveGenericStairDescentUpperSegmentDistance(rootMotionPath)
        val isGenericStairDescentPath = genericStairDescentUpperDistance != null
        val freshGenericStairDescentInitialDistance = readDoubleValue(
            getGraphParameter("spark.stair_path.descent_initial_planar_distance")
        )
        val totalDistance = measureMovementPathLength(rootMotionPath, hasAuthoredLiftGeometry)
        val authoredTotalDistance = measureMovementPathLength(path, hasGenericStairAuthoredLiftGeometry(path))
        // The planar projection uses the first root-motion point's height as the reference plane;
        // rootMotionPath is non-empty here because an empty path already returned.
        val projectedPath = buildProjectedPlanarPath(
            rootMotionPath,
            rootMotionPath.first().pointWorld.y
        )
        // The entity position is read only for a fresh takeover; with a matched source or sticky
        // publish no fresh projection is computed.
        val freshRootWorld = if (matchingActiveSource == null && matchingStickyPublish == null) {
            (getAnimatable().getAnimatable() as? Entity)?.position()
        } else {
            null
        }
        val freshProjection = freshRootWorld?.let { rootWorld ->
            resolvePredictIkFreshTakeoverBootstrapProjection(
                ClippedProjectedPlanarPath(
                    projectedPath,
                    rootMotionPath,
                    1.0f
                ),
                rootWorld
            )
        }
        // Authored-lift bootstrapping runs only for a fresh takeover, where no matching active
        // source or sticky publish exists and the entity position is known; otherwise the
        // carried-over distance wins.
        val authoredLiftInitialDistance = if (hasAuthoredLiftGeometry && freshRootWorld != null && freshProjection != null) {
            resolveAuthoredLiftFreshTakeoverBootstrapDistance(
                rootMotionPath,
                freshRootWorld,
                freshProjection.initialMovementDistance
            )
        } else {
            null
        }
        val projectedTotalDistance = measureMovementPathLength(rootMotionPath)
        val freshInitialMovementDistance = freshProjection?.let { projection ->
            val projectedDistance = projection.initialMovementDistance
            when {
                authoredLiftInitialDistance != null -> authoredLiftInitialDistance
                // The projected distance is a fraction of the planar projected length, so it is
                // rescaled onto the lift-aware total. Example: projected 1.0 of 2.0 with total 3.0
                // gives 0.5 * 3.0 = 1.5. The 0.0001 guards keep the divide away from zero.
                projectedDistance.isFinite() &&
                    projectedTotalDistance > 0.0001 &&
                    totalDistance > 0.0001 -> {
                    (projectedDistance / projectedTotalDistance).coerceIn(0.0, 1.0) * totalDistance
                }

                else -> projectedDistance
            }
        }
        val initialDistance = resolveGenericStairTakeoverInitialPlanarDistance(
            activeSourceDistance = matchingActiveSource?.traveledPlanarDistance,
            stickyPublishDistance = matchingStickyPublish?.traveledPlanarDistance,
            freshInitialMovementDistance = freshInitialMovementDistance,
            isGenericStairDescentPath = isGenericStairDescentPath,
            totalDistance = totalDistance,
            freshGenericStairDescentInitialDistance = freshGenericStairDescentInitialDistance
        )
        // Clamped so an initial distance past the end gives zero remaining rather than a negative
        // value.
        val remainingDistance = (totalDistance - initialDistance).coerceAtLeast(0.0)
        val descentTiming = resolveGenericStairDescentTakeoverTiming(
            rootMotionPath,
            totalDistance,
            remainingDistance
        )
        // Descent timing, when available, overrides the fixed-duration speed and remaining time.
        val targetSpeed = descentTiming?.targetPlanarSpeed
            ?: resolveGenericStairTakeoverFixedDurationSpeed(totalDistance)
        val remainingTime = descentTiming?.remainingTimeSec
            ?: resolveGenericStairTakeoverFixedDurationRemainingTime(totalDistance, remainingDistance)
        // Order matters: the first matching reason is reported. An already active matching source
        // bypasses the forward-input, inactive and consumed checks so an in-progress takeover is
        // not dropped mid-path.
        val rejectionReason = when {
            shouldRejectRecentlyFinishedGenericStairPath(
                sampledPathVersion = pathVersion,
                sampledPathSignature = pathSignature,
                recentlyFinishedPathVersion = lastFinishedGenericStairPathVersion,
                recentlyFinishedPathSignature = lastFinishedGenericStairPathSignature,
                sourceAlreadyActive = matchingActiveSource != null
            ) -> "generic_path_recently_finished"
            !forwardHeld && matchingActiveSource == null -> "generic_path_waiting_forward_input"
            !active && matchingActiveSource == null -> "generic_path_inactive"
            // A one-point path still reaches here, so its measured length is checked after this
            // size test.
            path.size < 2 -> "generic_path_too_short"
            totalDistance <= 0.0001 -> "generic_path_zero_length"
            remainingDistance <= 0.0001 && matchingActiveSource == null ->
                "generic_path_consumed"
            else -> null
        }
        if (rejectionReason != null) {
            tracePredictIkRelease(
                "controller_takeover_candidate",
                "side=stair accepted=false reason=$rejectionReason pathVersion=$pathVersion pathSize=${path.size} " +
                    "rootMotionPathSize=${rootMotionPath.size} total=${formatDebugScalar(totalDistance)} " +
                    "authoredTotal=${formatDebugScalar(authoredTotalDistance)} " +
                    "projectedTotal=${formatDebugScalar(projectedTotalDistance)} " +
                    "freshProjectedInitial=${formatDebugScalar(freshProjection?.initialMovementDistance)} " +
                    "freshAuthoredLiftInitial=${formatDebugScalar(authoredLiftInitialDistance)} " +
                    "freshDescentInitial=${formatDebugScalar(freshGenericStairDescentInitialDistance)} " +
                    "initial=${formatDebugScalar(initialDistance)} remaining=${formatDebugScalar(remainingDistance)} " +
                    "active=$active matchedSource=${matchingActiveSource != null} " +
                    "matchedSticky=${matchingStickyPublish != null} " +
                    "pathSignature=$pathSignature lastFinishedSignature=$lastFinishedGenericStairPathSignature"
            )
            return null
        }
        tracePredictIkRelease(
            "controller_takeover_candidate",
            "side=stair accepted=true mode=generic_stair_path pathVersion=$pathVersion pathSize=${path.size} " +
                "rootMotionPathSize=${rootMotionPath.size} total=${formatDebugScalar(totalDistance)} " +
                "authoredTotal=${formatDebugScalar(authoredTotalDistance)} " +
                "projectedTotal=${formatDebugScalar(projectedTotalDistance)} " +
                "freshProjectedInitial=${formatDebugScalar(freshProjection?.initialMovementDistance)} " +
                "freshAuthoredLiftInitial=${formatDebugScalar(authoredLiftInitialDistance)} " +
                "freshDescentInitial=${formatDebugScalar(freshGenericStairDescentInitialDistance)} " +
                "initial=${formatDebugScalar(initialDistance)} remaining=${formatDebugScalar(remainingDistance)} " +
                "remainingTime=${formatDebugScalar(remainingTime)} speed=${formatDebugScalar(targetSpeed)} " +
                "fixedTicks=10.0 " +
                "descentPressTicks=6.0 " +
                "descentSlopeTicks=6.0 " +
                "descentUpper=${formatDebugScalar(descentTiming?.upperSegmentDistance)} " +
                "active=$active matchedSource=${matchingActiveSource != null} " +
                "matchedSticky=${matchingStickyPublish != null}"
        )
        return PredictIkTakeoverCandidate(
            effectorId = "stair",
            pathVersion = pathVersion,
            pathSignature = pathSignature,
            targetSignature = targetSignature,
            rootMotionPath = rootMotionPath.map { it.pointWorld },
            totalMovementDistance = totalDistance,
            remainingTime = remainingTime,
            initialMovementDistance = initialDistance,
            targetPlanarSpeed = targetSpeed,
            pressDurationSec = descentTiming?.pressDurationSec,
            targetBodyYaw = resolvePredictIkTakeoverYaw(path.map { it.pointWorld })
        )
    }

    /**
     * Root motion currently follows the authored path unchanged.
     */
    private fun resolveGenericStairTakeoverRootMotionPath(
        path: List<PredictIkFootPathPoint>
    ): List<PredictIkFootPathPoint> {
        return path
    }

    /**
     * A path has authored lift when it climbs overall and either an interior point reaches the
     * terminal height or any step rises. Endpoints are excluded from the plateau test.
     */
    private fun hasGenericStairAuthoredLiftGeometry(path: List<PredictIkFootPathPoint>): Boolean {
        if (path.size < 2) {
            return false
        }
        val start = path.first().pointWorld
        val terminalY = path.last().pointWorld.y
        // A non-finite or non-rising end, within 0.0001, means no lift, including for descending
        // paths.
        if (!terminalY.isFinite() || terminalY <= start.y + 0.0001) {
            return false
        }
        // Points with non-finite height never count as a plateau.
        return path.drop(1)
            .dropLast(1)
            .any { it.pointWorld.y.isFinite() && it.pointWorld.y >= terminalY - 0.0001 } ||
            path.zipWithNext().any { (previous, current) ->
                current.pointWorld.y > previous.pointWorld.y + 0.0001
            }
    }

}
