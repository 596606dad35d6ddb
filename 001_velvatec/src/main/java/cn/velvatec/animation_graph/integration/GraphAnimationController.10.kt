package cn.velvatec.animation_graph.integration

open class GraphAnimationController {
    /**
     * Builds the canonical effector state map for one side from the predict-IK graph parameters and the
     * body path state. Returns null when the side is unknown or there is no state to report.
     */
    private fun buildCanonicalEffectorStateMap(side: String, bodyPathState: Map<String, Any?>?): Map<String, Any?>? {
        val effectorId = normalizeSideValue(side) ?: return null
        val supportId = readStringValue(getGraphParameter("spark.predict_ik.$effectorId.support_id"))
        val supportGroundAnchor = readVec3Value(getGraphParameter("spark.predict_ik.$effectorId.support_ground_anchor"))
        val launchStartGround = readVec3Value(getGraphParameter("spark.predict_ik.$effectorId.launch_start_ground"))
        val startGround = readVec3Value(getGraphParameter("spark.predict_ik.$effectorId.start_ground"))
        val targetGround = readVec3Value(getGraphParameter("spark.predict_ik.$effectorId.target_ground"))
        val activePath = readPathValue(getGraphParameter("spark.predict_ik.$effectorId.path"))
        val cachedPath = readPathValue(getGraphParameter("spark.predict_ik.$effectorId.debug_path"))
        // Progress is clamped to 0..1, e.g. 1.3 reports as 1.0 and -0.2 as 0.0; a missing value
        // stays null.
        val stepProgress = readFloatValue(getGraphParameter("spark.predict_ik.$effectorId.step_progress"))?.coerceIn(0f, 1f)
        val pathVersion = readLongValue(getGraphParameter("spark.predict_ik.$effectorId.path_version"))
        val movementWindowActive = readBooleanValue(getGraphParameter("spark.predict_ik.$effectorId.movement_window_active"))
        // Reading only when the parameter exists keeps these two null when absent, so they are
        // omitted from the result instead of reported as false.
        val predictPathEnabled = getGraphParameter("spark.predict_ik.$effectorId.predict_path_enabled")?.let(::readBooleanValue)
        val pathBlockedReason = readStringValue(getGraphParameter("spark.predict_ik.$effectorId.path_blocked_reason"))
        val raisedProbe = getGraphParameter("spark.predict_ik.$effectorId.raised_probe")?.let(::readBooleanValue)
        val targetDistance = readDoubleValue(getGraphParameter("spark.predict_ik.$effectorId.target_distance"))
        val pathStartDistance = readDoubleValue(getGraphParameter("spark.predict_ik.$effectorId.path_start_distance"))
        val heightDelta = readDoubleValue(getGraphParameter("spark.predict_ik.$effectorId.height_delta"))
        val directHeightDelta = readDoubleValue(getGraphParameter("spark.predict_ik.$effectorId.direct_height_delta"))
        val remainingSwingSec = readFloatValue(getGraphParameter("spark.predict_ik.$effectorId.remaining_swing_sec_anim"))
        val swingTotalSec = readFloatValue(getGraphParameter("spark.predict_ik.$effectorId.swing_total_sec_anim"))
        val rootMotionTakeoverActive = readBooleanValue(getGraphParameter("spark.predict_ik.$effectorId.root_motion_takeover_active"))
        val rootMotionPlanarDistance = readDoubleValue(getGraphParameter("spark.predict_ik.$effectorId.root_motion_planar_distance"))
        val rootMotionTotalPlanarDistance = readDoubleValue(getGraphParameter("spark.predict_ik.$effectorId.root_motion_total_planar_distance"))
        // front_effector_id is preferred; visual_foot is used only when the first is missing or
        // not a recognised side after normalisation.
        val bodyVisualFoot = normalizeSideValue(readStringValue(bodyPathState?.get("front_effector_id")))
            ?: normalizeSideValue(bodyPathState?.get("visual_foot") as? String)
        // Missing or non-Boolean entries count as false, so a null bodyPathState behaves like an
        // inactive body path.
        val bodyPathActive = bodyPathState?.get("active") as? Boolean ?: false
        val bodyTakeoverActive = bodyPathState?.get("takeover_active") as? Boolean ?: false
        val bodyHoldActive = bodyPathState?.get("hold_active") as? Boolean ?: false
        val bodyRecoveryStateActive = bodyPathState?.get("recovery_state_active") as? Boolean ?: false
        // The body path's own flag takes priority; the graph parameter is consulted only when the
        // state map lacks a Boolean under that key.
        val descentPending = bodyPathState?.get("descent_pending") as? Boolean
            ?: readBooleanValue(getGraphParameter("spark.stair_path.descent_pending"))
        val bodyPathPoints = readPathValue(bodyPathState?.get("path"))
        val bodyProgress = readFloatValue(bodyPathState?.get("progress"))?.coerceIn(0f, 1f)
        val bodyPathVersion = readLongValue(bodyPathState?.get("path_version"))
        val bodySpeed = readFloatValue(bodyPathState?.get("speed"))
        val bodyDistance = readDoubleValue(bodyPathState?.get("distance"))
        val bodyTotalDistance = readDoubleValue(bodyPathState?.get("total_distance"))
        val bodyStartGround = readVec3Value(bodyPathState?.get("start_ground"))
        val bodyEndGround = readVec3Value(bodyPathState?.get("end_ground"))
        val bodyPathDescending = isGenericStairDescendingBodyPath(
            bodyStartGround,
            bodyEndGround,
        )
        val suppressStairEffectorFootPaths = shouldSuppressGenericStairEffectorFootPaths(
            bodyPathActive = bodyPathActive,
            bodyTakeoverActive = bodyTakeoverActive,
            bodyHoldActive = bodyHoldActive,
            bodyRecoveryStateActive = bodyRecoveryStateActive,
            descentPending = descentPending,
            hasBodyPathPath = bodyPathPoints.isNotEmpty(),
        )
        // Under suppression both foot paths, the movement window and root-motion takeover are
        // forced empty or false, so no later branch can treat the side as swinging from its own
        // foot path.
        val effectiveActivePath = if (suppressStairEffectorFootPaths) emptyList() else activePath
        val effectiveCachedPath = if (suppressStairEffectorFootPaths) emptyList() else cachedPath
        val effectiveMovementWindowActive = movementWindowActive && !suppressStairEffectorFootPaths
        val effectiveRootMotionTakeoverActive = rootMotionTakeoverActive && !suppressStairEffectorFootPaths
        val useBodyPathPlanarVisual = shouldUseBodyPathVisualTarget(
            bodyVisualFoot = bodyVisualFoot,
            effectorId = effectorId,
            hasBodyPathPath = bodyPathPoints.isNotEmpty(),
            bodyPathActive = bodyPathActive,
            bodyTakeoverActive = bodyTakeoverActive,
            bodyProgress = bodyProgress,
            bodyPathDescending = bodyPathDescending,
            suppressStairEffectorFootPaths = suppressStairEffectorFootPaths,
        )
        // fallbackTarget reuses startGround, so the fallback target projection is the step start
        // rather than targetGround.
        val preBodyPathProjection = resolveOrCaptureStairPreBodyPathProjection(
            effectorId = effectorId,
            bodyVisualFoot = bodyVisualFoot,
            useBodyPathPlanarVisual = useBodyPathPlanarVisual,
            bodyPathState = bodyPathState,
            fallbackCaptured = supportGroundAnchor,
            fallbackActive = launchStartGround,
            fallbackStartGround = startGround,
            fallbackTarget = startGround,
        )
        // The planar anchor is only computed while the body path drives the visual; otherwise it
        // stays null and the anchor key is dropped from the output.
        val bodyPathPlanarAnchor = if (useBodyPathPlanarVisual) {
            val bodyPathEdgeDistance = readDoubleValue(bodyPathState?.get("edge_distance"))
            resolveStairBodyPathVisualPlanarAnchor(
                preBodyPathTarget = preBodyPathProjection?.worldTarget,
                bodyStartGround = bodyStartGround,
                bodyEndGround = bodyEndGround,
                edgeDistance = bodyPathEdgeDistance,
                legacyVisualTarget = bodyEndGround,
            )
        } else {
            null
        }
        val bodyPathAnchoredTargetGround = if (useBodyPathPlanarVisual) {
            bodyPathPlanarAnchor
        } else {
            null
        }
        // When the body path drives the visual, the reported movement window follows the body path
        // (active or takeover) rather than the effector's own window.
        val effectorMovementWindowActive = if (useBodyPathPlanarVisual) {
            bodyPathActive || bodyTakeoverActive
        } else {
            effectiveMovementWindowActive
        }
        val bodyPathAnchoredVisualPath = if (useBodyPathPlanarVisual) {
            resolveBodyPathVisualPathWithPlanarAnchor(
                basePoints = bodyPathPoints,
                anchoredEndGround = bodyPathPlanarAnchor,
            )
        } else {
            emptyList()
        }
        val effectiveVisualPath = if (useBodyPathPlanarVisual) bodyPathAnchoredVisualPath else effectiveActivePath
        // A missing body progress reports as 0 while the body path drives the visual; the
        // predict-IK progress may stay null and be omitted.
        val effectiveStepProgress = if (useBodyPathPlanarVisual) (bodyProgress ?: 0f) else stepProgress
        val effectivePathVersion = if (useBodyPathPlanarVisual) bodyPathVersion else pathVersion
        // Suppression is checked before the predict-IK branches, so a suppressed side never
        // reports "predict_ik_path" or "predict_ik_target"; the extra suppression check on the
        // target branch is therefore always true when reached.
        val visualSource = when {
            useBodyPathPlanarVisual -> "body_path"
            suppressStairEffectorFootPaths -> "stair_foot_path_suppressed"
            effectiveActivePath.isNotEmpty() -> "predict_ik_path"
            targetGround != null && !suppressStairEffectorFootPaths -> "predict_ik_target"
            else -> "none"
        }
        // Order matters: a body-path takeover wins first, then root-motion takeover, then swing.
        // Phase is "planted" only when no branch matches, and canLift and supporting are derived
        // as exact opposites of that.
        val effectorPhase = when {
            useBodyPathPlanarVisual && bodyTakeoverActive -> "takeover"
            effectiveRootMotionTakeoverActive -> "takeover"
            // Precedence: && binds tighter than ||, so suppression only gates the remaining-swing
            // test; effectiveMovementWindowActive is already false under suppression. Swing time
            // counts only above 0.0001 s, so 0.00005 s left reads as planted.
            effectiveMovementWindowActive || (remainingSwingSec ?: 0f) > 0.0001f && !suppressStairEffectorFootPaths
            -> "swing"

            effectiveActivePath.isNotEmpty() -> "swing"
            else -> "planted"
        }
        val canLift = effectorPhase != "planted"
        val supporting = effectorPhase == "planted"
        // The first matching reason wins, so a blocked-path reason is hidden whenever a body path,
        // suppression or an open movement window applies.
        val gateReason = when {
            useBodyPathPlanarVisual && bodyTakeoverActive -> "body_path_takeover"
            useBodyPathPlanarVisual && bodyPathActive -> "body_path_active"
            suppressStairEffectorFootPaths -> "stair_foot_path_suppressed"
            effectiveMovementWindowActive -> "movement_window_active"
            pathBlockedReason != null -> pathBlockedReason
            effectiveVisualPath.isNotEmpty() -> "path_ready"
            else -> "idle"
        }

        // The stored state is reported when any raw source is present, even if suppression later
        // empties the effective paths; activePath and cachedPath here are the unsuppressed values,
        // so a suppressed side with cached points still reports (as "stair_foot_path_suppressed").
        val hasState = suppressStairEffectorFootPaths ||
            useBodyPathPlanarVisual ||
            supportId != null ||
            startGround != null ||
            targetGround != null ||
            activePath.isNotEmpty() ||
            cachedPath.isNotEmpty() ||
            pathVersion != null ||
            effectiveMovementWindowActive ||
            effectiveRootMotionTakeoverActive ||
            (remainingSwingSec ?: 0f) > 0.0001f && !suppressStairEffectorFootPaths
        if (!hasState) return null

        // LinkedHashMap keeps insertion order, so reported keys follow the append order below.
        val state = LinkedHashMap<String, Any?>(48)
        appendCanonicalEffectorCoreState(
            result = state,
            effectorId = effectorId,
            phase = effectorPhase,
            canLift = canLift,
            supporting = supporting,
            movementWindowActive = effectorMovementWindowActive,
            takeoverActive = if (useBodyPathPlanarVisual) bodyTakeoverActive else effectiveRootMotionTakeoverActive,
            supportId = supportId,
            supportGroundAnchor = supportGroundAnchor,
            launchStartGround = launchStartGround,
            supportGround = if (useBodyPathPlanarVisual) {
                // Fallback chain: planar anchor, then the effector's start; startGround
                // additionally falls back to the body path's start ground.
                bodyPathPlanarAnchor ?: startGround
            } else {
                startGround
            },
            startGround = if (useBodyPathPlanarVisual) {
                bodyPathPlanarAnchor ?: startGround ?: bodyStartGround
            } else {
                startGround
            },
            targetGround = if (useBodyPathPlanarVisual) {
                bodyPathAnchoredTargetGround ?: bodyEndGround
            } else {
                // A suppressed side reports no target even if the graph parameter holds one.
                targetGround.takeUnless { suppressStairEffectorFootPaths }
            },
        )
        appendCanonicalEffectorPathState(
            result = state,
            activePath = effectiveVisualPath.takeIf { it.isNotEmpty() },
            cachedPath = effectiveCachedPath.takeIf { it.isNotEmpty() },
            visualPath = effectiveVisualPath.takeIf { it.isNotEmpty() },
            visualProgress = effectiveStepProgress,
            lockPlanarPosition = useBodyPathPlanarVisual,
            visualPlanarAnchor = bodyPathPlanarAnchor,
            preBodyPathProjectionSource = preBodyPathProjection?.source,
            pathVersion = effectivePathVersion,
            visualSource = visualSource,
            footPathSuppressed = suppressStairEffectorFootPaths,
            predictPathEnabled = predictPathEnabled,
            pathBlockedReason = pathBlockedReason,
            raisedProbe = raisedProbe,
        )
        appendCanonicalEffectorMetricState(
            result = state,
            targetDistance = targetDistance,
            pathStartDistance = pathStartDistance,
            heightDelta = heightDelta,
            directHeightDelta = directHeightDelta,
            remainingSwingSec = remainingSwingSec,
            swingTotalSec = swingTotalSec,
            distance = if (useBodyPathPlanarVisual) bodyDistance else rootMotionPlanarDistance,
            totalDistance = if (useBodyPathPlanarVisual) bodyTotalDistance else rootMotionTotalPlanarDistance,
            speed = bodySpeed,
            gateReason = gateReason,
        )

        // Entries without a value are left out of the reported state.
        return state.filterValues { value -> value != null }
    }

    private fun appendCanonicalEffectorCoreState(
        result: MutableMap<String, Any?>,
        effectorId: String,
        phase: String,
        canLift: Boolean,
        supporting: Boolean,
        movementWindowActive: Boolean,
        takeoverActive: Boolean,
        supportId: Any?,
        supportGroundAnchor: Any?,
        launchStartGround: Any?,
        supportGround: Any?,
        startGround: Any?,
        targetGround: Any?,
    ) {
        result["effector_id"] = effectorId
        result["phase"] = phase
        result["can_lift"] = canLift
        result["supporting"] = supporting
        result["movement_window_active"] = movementWindowActive
        result["takeover_active"] = takeoverActive
        result["support_id"] = supportId
        result["support_ground_anchor"] = supportGroundAnchor
        result["launch_start_ground"] = launchStartGround
        result["support_ground"] = supportGround
        result["start_ground"] = startGround
        result["target_ground"] = targetGround
    }

    private fun appendCanonicalEffectorPathState(
        result: MutableMap<String, Any?>,
        activePath: Any?,
        cachedPath: Any?,
        visualPath: Any?,
        visualProgress: Any?,
        lockPlanarPosition: Boolean,
        visualPlanarAnchor: Any?,
        preBodyPathProjectionSource: Any?,
        pathVersion: Any?,
        visualSource: String,
        footPathSuppressed: Boolean,
        predictPathEnabled: Any?,
        pathBlockedReason: Any?,
        raisedProbe: Any?,
    ) {
        result["active_path"] = activePath
        result["cached_path"] = cachedPath
        result["visual_path"] = visualPath
        result["visual_progress"] = visualProgress
        // The same progress is published under both keys so readers of either name see one value.
        result["step_progress"] = visualProgress
        result["lock_planar_position"] = lockPlanarPosition
        result["visual_planar_anchor"] = visualPlanarAnchor
        result["pre_body_path_projection_source"] = preBodyPathProjectionSource
        result["path_version"] = pathVersion
        result["visual_source"] = visualSource
        result["foot_path_suppressed"] = footPathSuppressed
        result["predict_path_enabled"] = predictPathEnabled
        result["path_blocked_reason"] = pathBlockedReason
        result["raised_probe"] = raisedProbe
    }

    private fun appendCanonicalEffectorMetricState(
        result: MutableMap<String, Any?>,
        targetDistance: Any?,
        pathStartDistance: Any?,
        heightDelta: Any?,
        directHeightDelta: Any?,
        remainingSwingSec: Any?,
        swingTotalSec: Any?,
        distance: Any?,
        totalDistance: Any?,
        speed: Any?,
        gateReason: String,
    ) {
        result["target_distance"] = targetDistance
        result["path_start_distance"] = pathStartDistance
        result["height_delta"] = heightDelta
        result["direct_height_delta"] = directHeightDelta
        result["remaining_swing_sec"] = remainingSwingSec
        result["swing_total_sec"] = swingTotalSec
        // These two keys are always null and so never survive the final null filter.
        result["assignment_generation"] = null
        result["stability_margin"] = null
        result["distance"] = distance
        result["total_distance"] = totalDistance
        result["speed"] = speed
        result["gate_reason"] = gateReason
    }
}
