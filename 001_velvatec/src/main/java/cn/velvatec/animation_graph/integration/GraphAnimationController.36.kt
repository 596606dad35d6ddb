package cn.velvatec.animation_graph.integration

import java.util.Locale
import kotlin.math.sqrt
import net.minecraft.world.phys.Vec3

/**
 * Graph 动画控制器
 */
open class GraphAnimationController {

    private var phaseAlignActiveLastTick: Boolean = false
    private var predictIkPreStartRootMotionLockState: PredictIkPreStartRootMotionLockState? = null

    /**
     * Builds a new root-motion lock for the target side, or returns null after deactivating
     * prealign when markers or a landing choice are unavailable.
     */
    private fun createPredictIkPreStartLockState(
        context: PredictIkPrealignContext,
        target: PredictIkPreStartAlignTarget
    ): PredictIkPreStartRootMotionLockState? {
        val markerTimes = resolveMarkerNextStepTimesFromSync(context.graph)
        // Without marker step times no landing foot can be chosen, so prealign is deactivated
        // while keeping any existing lock state for the next tick.
        if (markerTimes == null) {
            deactivatePredictIkPrealign(
                publishReason = "missing_markers",
                playRateReason = "predict_ik_prealign_missing_markers",
                details = "side=${target.side} target=${formatDebugVec3(target.targetGround)} " +
                    "current=${formatDebugVec3(context.living.position())} " +
                    "remaining=${formatDebugScalar(target.remainingForwardDistance)}",
                side = target.side,
                targetGround = target.targetGround,
                remainingDistance = target.remainingForwardDistance,
                clearLockState = false
            )
            return null
        }

        val input = PredictIkPreStartRootMotionLockInput(
            rawRemainingDistance = (target.remainingForwardDistance - context.pathStartDistance).coerceAtLeast(0.0),
            stableSpeed = context.stableApproachSpeed,
            leftMarkerNextStepSec = markerTimes.left.takeIf { it > 0.0001 },
            rightMarkerNextStepSec = markerTimes.right.takeIf { it > 0.0001 },
            cycleDurationSec = markerTimes.cycleDurationSec,
            rootMotionScaleMin = context.rootMotionScaleMin,
            rootMotionScaleMax = context.rootMotionScaleMax,
            rootMotionScaleDeadZone = context.rootMotionScaleDeadZone,
            phaseMinSpeed = context.phaseMinSpeed,
            maxCycleOffset = 1
        )
        val result = computePredictIkPreStartRootMotionLock(input)
        val chosenFoot = result.chosenFoot
        val chosenLandingTimeSec = result.chosenLandingTimeSec

        // Both a foot and a landing time are needed to build a lock; if either is missing the
        // result's reason is published and no lock is created.
        if (chosenFoot == null || chosenLandingTimeSec == null) {
            deactivatePredictIkPrealign(
                publishReason = result.reason,
                playRateReason = result.reason,
                details = "side=${target.side} target=${formatDebugVec3(target.targetGround)} " +
                    "current=${formatDebugVec3(context.living.position())} " +
                    "remaining=${formatDebugScalar(target.remainingForwardDistance)} " +
                    "reason=${result.reason}",
                side = target.side,
                targetGround = target.targetGround,
                remainingDistance = target.remainingForwardDistance,
                lockFoot = chosenFoot,
                lockRemainingSec = chosenLandingTimeSec,
                lockInitialSec = chosenLandingTimeSec,
                clearLockState = false
            )
            return null
        }

        return PredictIkPreStartRootMotionLockState(
            targetSide = target.side,
            chosenFoot = chosenFoot,
            initialLandingTimeSec = chosenLandingTimeSec,
            remainingLandingTimeSec = chosenLandingTimeSec,
            graceTicksRemaining = context.lockGraceTicks,
            targetGround = target.targetGround,
            startGround = target.startGround,
            heightDelta = target.heightDelta,
            lastKnownRemainingForwardDistance = target.remainingForwardDistance,
            lastArrivalErrorSec = result.arrivalErrorSec ?: 0.0
        ).also {
            tracePredictIkRelease(
                "controller_prealign_root_motion_lock_enter",
                "side=${target.side} chosenFoot=${chosenFoot} chosenLanding=${formatDebugScalar(chosenLandingTimeSec)} " +
                    "distanceToStart=${formatDebugScalar(input.rawRemainingDistance)} " +
                    "rootMotionScale=${formatDebugScalar(result.rootMotionScale)} " +
                    "requiredSpeed=${formatDebugScalar(result.requiredSpeed)} " +
                    "cycleOffset=${result.cycleOffset}"
            )
        }
    }

    /**
     * Updates an existing lock each tick from live markers and may switch it to a better foot or
     * landing; it never returns null.
     */
    private fun refreshPredictIkPreStartLockState(
        context: PredictIkPrealignContext,
        target: PredictIkPreStartAlignTarget,
        lockState: PredictIkPreStartRootMotionLockState
    ): PredictIkPreStartRootMotionLockState {
        val markerTimes = resolveMarkerNextStepTimesFromSync(context.graph) ?: return lockState
        val currentMarkerLandingTime = resolvePredictIkMarkerLandingTimeForFoot(
            markerTimes = markerTimes,
            foot = lockState.chosenFoot,
            minimumUsableTimeSec = context.deltaTimeSec
        )
        // The chosen foot's live marker time replaces the stored landing time before comparison,
        // so the refresh decision is made against current timing rather than the countdown.
        var refreshedLockState = if (currentMarkerLandingTime != null) {
            val currentScaleResult = computePredictIkPreStartRootMotionScale(
                PredictIkPreStartRootMotionScaleInput(
                    rawRemainingDistance = (target.remainingForwardDistance - context.pathStartDistance).coerceAtLeast(0.0),
                    predictedSimSpeed = context.stableApproachSpeed,
                    nextStepDeltaSec = currentMarkerLandingTime.coerceAtLeast(0.0001),
                    rootMotionScaleMin = context.rootMotionScaleMin,
                    rootMotionScaleMax = context.rootMotionScaleMax,
                    rootMotionScaleDeadZone = context.rootMotionScaleDeadZone,
                    phaseMinSpeed = context.phaseMinSpeed
                )
            )
            lockState.copy(
                remainingLandingTimeSec = currentMarkerLandingTime,
                lastArrivalErrorSec = currentScaleResult.resolvedArrivalTimeSec?.let {
                    it - currentMarkerLandingTime
                } ?: lockState.lastArrivalErrorSec
            )
        } else {
            lockState
        }

        val result = computePredictIkPreStartRootMotionLock(
            PredictIkPreStartRootMotionLockInput(
                rawRemainingDistance = (target.remainingForwardDistance - context.pathStartDistance).coerceAtLeast(0.0),
                stableSpeed = context.stableApproachSpeed,
                leftMarkerNextStepSec = markerTimes.left.takeIf { it > 0.0001 },
                rightMarkerNextStepSec = markerTimes.right.takeIf { it > 0.0001 },
                cycleDurationSec = markerTimes.cycleDurationSec,
                rootMotionScaleMin = context.rootMotionScaleMin,
                rootMotionScaleMax = context.rootMotionScaleMax,
                rootMotionScaleDeadZone = context.rootMotionScaleDeadZone,
                phaseMinSpeed = context.phaseMinSpeed,
                currentLockFoot = lockState.chosenFoot,
                leftRightSwitchHysteresisSec = 0.05,
                maxCycleOffset = 1
            )
        )
        // If the candidate computation has no foot or landing time, the previous lock state is
        // returned unchanged, dropping the marker refresh made just above.
        val chosenFoot = result.chosenFoot ?: return lockState
        val chosenLandingTimeSec = result.chosenLandingTimeSec ?: return lockState
        // The lock switches to the candidate only when the refresh rule accepts it, using 0.05 s
        // hysteresis between feet, 0.18 s as the tolerated arrival error and 0.05 s as the
        // landing-change threshold; otherwise the marker-updated state is kept.
        if (
            !shouldRefreshPredictIkPreStartRootMotionLock(
                currentLockFoot = refreshedLockState.chosenFoot,
                currentRemainingLandingTimeSec = refreshedLockState.remainingLandingTimeSec,
                currentArrivalErrorSec = refreshedLockState.lastArrivalErrorSec,
                candidateLockFoot = chosenFoot,
                candidateRemainingLandingTimeSec = chosenLandingTimeSec,
                candidateArrivalErrorSec = result.arrivalErrorSec,
                maxArrivalErrorSec = 0.18,
                landingUpdateThresholdSec = 0.05
            )
        ) {
            return refreshedLockState
        }

        tracePredictIkRelease(
            "controller_prealign_root_motion_lock_refresh",
            "side=${target.side} oldFoot=${refreshedLockState.chosenFoot} newFoot=$chosenFoot " +
                "oldLanding=${formatDebugScalar(refreshedLockState.remainingLandingTimeSec)} " +
                "newLanding=${formatDebugScalar(chosenLandingTimeSec)} " +
                "oldError=${formatDebugScalar(refreshedLockState.lastArrivalErrorSec)} " +
                "newError=${formatDebugScalar(result.arrivalErrorSec)} " +
                "stableSpeed=${formatDebugScalar(context.stableApproachSpeed)}"
        )
        // A refresh restarts the lock as a fresh entry: initial and remaining landing times are
        // set equal and the grace counter is reset to the context value.
        refreshedLockState = refreshedLockState.copy(
            chosenFoot = chosenFoot,
            initialLandingTimeSec = chosenLandingTimeSec,
            remainingLandingTimeSec = chosenLandingTimeSec,
            graceTicksRemaining = context.lockGraceTicks,
            targetGround = target.targetGround,
            startGround = target.startGround,
            heightDelta = target.heightDelta,
            lastKnownRemainingForwardDistance = target.remainingForwardDistance,
            lastArrivalErrorSec = result.arrivalErrorSec ?: 0.0
        )
        return refreshedLockState
    }

    private fun resolvePredictIkMarkerLandingTimeForFoot(
        markerTimes: MarkerNextStepTimes,
        foot: String,
        minimumUsableTimeSec: Double
    ): Double? {
        // Only "left" and "right" (in any case) are recognised; any other foot name, or a negative
        // or non-finite marker time, gives null.
        val currentMarkerTime = when (foot.lowercase(Locale.ROOT)) {
            "left" -> markerTimes.left
            "right" -> markerTimes.right
            else -> return null
        }.takeIf { it.isFinite() && it >= 0.0 } ?: return null

        // A marker time at or below one frame's delta would land before the next tick can act on
        // it, so it is treated as already passed and the next cycle's landing is used instead;
        // with times 0.01 and cycle 0.8 and delta 0.05 this gives 0.81.
        if (currentMarkerTime > minimumUsableTimeSec) {
            return currentMarkerTime
        }

        val cycleDurationSec = markerTimes.cycleDurationSec
            ?.takeIf { it.isFinite() && it > 0.0001 }
        if (cycleDurationSec != null) {
            return currentMarkerTime + cycleDurationSec
        }

        // Without a usable cycle duration the near-zero marker time is still returned if it
        // exceeds the epsilon, otherwise the foot yields no landing time.
        return currentMarkerTime.takeIf { it > 0.0001 }
    }

    /**
     * Drives root-motion scale toward the locked landing time this tick and publishes the active
     * state; the lock state is changed in place.
     */
    private fun applyPredictIkPreStartLockState(
        context: PredictIkPrealignContext,
        lockState: PredictIkPreStartRootMotionLockState,
        holdingTarget: Boolean
    ) {
        val markerTimes = resolveMarkerNextStepTimesFromSync(context.graph)
        // Set when the live marker supplied the landing time this tick, so no manual countdown is needed
        var markerDrivenLock = false
        if (markerTimes != null) {
            val currentMarkerLandingTime = resolvePredictIkMarkerLandingTimeForFoot(
                markerTimes = markerTimes,
                foot = lockState.chosenFoot,
                minimumUsableTimeSec = context.deltaTimeSec
            )
            if (currentMarkerLandingTime != null) {
                markerDrivenLock = true
                lockState.remainingLandingTimeSec = currentMarkerLandingTime
            }
        }

        val currentPos = context.living.position()
        val visibleStartGround = resolvePredictIkPrealignEntityStartGround(
            currentPos = currentPos,
            startGround = lockState.startGround
        )
        // Travel distance uses the last known remaining distance stored in the lock, not the
        // target's live value, so it keeps working while the target is being held.
        val entityTravelDistance = (
            lockState.lastKnownRemainingForwardDistance - context.pathStartDistance
        ).coerceAtLeast(0.0)
        val visibleEntryGround = resolvePredictIkPrealignEntryGround(
            entityStartGround = visibleStartGround,
            targetGround = lockState.targetGround,
            remainingDistance = lockState.lastKnownRemainingForwardDistance,
            pathStartDistance = context.pathStartDistance
        )
        val scaleResult = computePredictIkPreStartRootMotionScale(
            PredictIkPreStartRootMotionScaleInput(
                rawRemainingDistance = entityTravelDistance,
                predictedSimSpeed = context.currentSpeed,
                nextStepDeltaSec = lockState.remainingLandingTimeSec.coerceAtLeast(0.0001),
                rootMotionScaleMin = context.rootMotionScaleMin,
                rootMotionScaleMax = context.rootMotionScaleMax,
                rootMotionScaleDeadZone = context.rootMotionScaleDeadZone,
                phaseMinSpeed = context.phaseMinSpeed
            )
        )
        // Marked before publishing so the flag matches the active state published this tick.
        phaseAlignActiveLastTick = true
        val details = "side=${lockState.targetSide} current=${formatDebugVec3(currentPos)} " +
            "target=${formatDebugVec3(lockState.targetGround)} " +
            "startGround=${formatDebugVec3(lockState.startGround)} " +
            "heightDelta=${formatDebugScalar(lockState.heightDelta)} " +
            "remaining=${formatDebugScalar(lockState.lastKnownRemainingForwardDistance)} " +
            "pathStart=${formatDebugScalar(context.pathStartDistance)} " +
            "distanceToStart=${formatDebugScalar(entityTravelDistance)} " +
            "detect=${formatDebugScalar(context.detectionDistance)} " +
            "speed=${formatDebugScalar(context.currentSpeed)} " +
            "rootMotionScale=${formatDebugScalar(scaleResult.rootMotionScale.toDouble())} " +
            "desiredArrival=${formatDebugScalar(scaleResult.desiredArrivalTimeSec)} " +
            "resolvedArrival=${formatDebugScalar(scaleResult.resolvedArrivalTimeSec)} " +
            "requiredSpeed=${formatDebugScalar(scaleResult.requiredSpeed)} " +
            "lockFoot=${lockState.chosenFoot} " +
            "lockLanding=${formatDebugScalar(lockState.remainingLandingTimeSec)} " +
            "lockInitial=${formatDebugScalar(lockState.initialLandingTimeSec)} " +
            "grace=${lockState.graceTicksRemaining} holding=$holdingTarget"
        tracePredictIkRelease("controller_prealign_root_motion", details)
        applyStepTargetPhaseRootMotionScale(scaleResult.rootMotionScale)
        publishPredictIkPrealignState(
            active = true,
            side = lockState.targetSide,
            reason = scaleResult.reason,
            playRate = 1.0f,
            rootMotionScale = scaleResult.rootMotionScale,
            startGround = lockState.startGround,
            entityStartGround = visibleStartGround,
            entryGround = visibleEntryGround,
            targetGround = lockState.targetGround,
            targetExpectedRemaining = lockState.lastKnownRemainingForwardDistance,
            lockFoot = lockState.chosenFoot,
            lockRemainingSec = lockState.remainingLandingTimeSec,
            lockInitialSec = lockState.initialLandingTimeSec,
            desiredArrivalTimeSec = scaleResult.resolvedArrivalTimeSec,
            lockArrivalErrorSec =
                scaleResult.resolvedArrivalTimeSec?.let { it - lockState.remainingLandingTimeSec }
        )
        applyStepTargetPhasePlayRate(
            playRate = 1.0f,
            reason = scaleResult.reason,
            details = details
        )
        lockState.lastArrivalErrorSec =
            scaleResult.resolvedArrivalTimeSec?.let { it - lockState.remainingLandingTimeSec }
                ?: lockState.lastArrivalErrorSec
        // When the live marker set the landing time this tick it will be re-read next tick, so
        // only the fallback value is counted down by the frame delta, clamped at zero so it never
        // goes negative.
        if (!markerDrivenLock) {
            lockState.remainingLandingTimeSec = (
                lockState.remainingLandingTimeSec - context.deltaTimeSec
            ).coerceAtLeast(0.0)
        }
    }

    private fun deactivatePredictIkPrealign(
        publishReason: String,
        playRateReason: String,
        details: String,
        side: String? = null,
        targetGround: Vec3? = null,
        remainingDistance: Double? = null,
        lockFoot: String? = null,
        lockRemainingSec: Double? = null,
        lockInitialSec: Double? = null,
        clearLockState: Boolean = true
    ) {
        // Scale and play rate are reset to 1.0 so no prealign correction stays applied after
        // deactivation.
        phaseAlignActiveLastTick = false
        // Callers pass false when a lock state exists only for this tick's failed attempt and
        // should not be discarded.
        if (clearLockState) {
            predictIkPreStartRootMotionLockState = null
        }
        applyStepTargetPhaseRootMotionScale(1.0f)
        publishPredictIkPrealignState(
            active = false,
            side = side,
            reason = publishReason,
            targetGround = targetGround,
            targetExpectedRemaining = remainingDistance,
            lockFoot = lockFoot,
            lockRemainingSec = lockRemainingSec,
            lockInitialSec = lockInitialSec
        )
        applyStepTargetPhasePlayRate(
            playRate = 1.0f,
            reason = playRateReason,
            details = details
        )
    }

    private fun resolvePredictIkPrealignEntityStartGround(
        currentPos: Vec3,
        startGround: Vec3?
    ): Vec3? {
        if (startGround == null) {
            return null
        }
        // Keeps the entity's horizontal position but takes the start ground's height, so the
        // marker sits on the start ground level under the entity.
        return Vec3(currentPos.x, startGround.y, currentPos.z)
    }

    private fun resolvePredictIkPrealignEntryGround(
        entityStartGround: Vec3?,
        targetGround: Vec3?,
        remainingDistance: Double?,
        pathStartDistance: Double
    ): Vec3? {
        if (entityStartGround == null || targetGround == null) {
            return null
        }
        // The supplied remaining distance is preferred; the straight planar distance is used only
        // when it is missing, non-finite or about zero.
        val totalDistance = remainingDistance
            ?.takeIf { it.isFinite() && it > 0.0001 }
            ?: measurePredictIkPrealignPlanarDistance(entityStartGround, targetGround)
        if (totalDistance <= 0.0001) {
            return null
        }
        // The entry point lies this far from the entity toward the target; for a remaining 5.0 and
        // path start 1.5 it is 3.5 along the XZ direction.
        val rawRemainingDistance = (totalDistance - pathStartDistance).coerceAtLeast(0.0)
        if (rawRemainingDistance <= 0.0001) {
            return null
        }
        val directionX = targetGround.x - entityStartGround.x
        val directionZ = targetGround.z - entityStartGround.z
        val directionLength = sqrt(directionX * directionX + directionZ * directionZ)
        // An entity directly above or below the target has no horizontal direction, so no entry
        // point is produced.
        if (directionLength <= 0.0001) {
            return null
        }
        val normalizedDirectionX = directionX / directionLength
        val normalizedDirectionZ = directionZ / directionLength
        return Vec3(
            entityStartGround.x + normalizedDirectionX * rawRemainingDistance,
            entityStartGround.y,
            entityStartGround.z + normalizedDirectionZ * rawRemainingDistance
        )
    }

    /**
     * Horizontal distance only: Y is ignored so height differences do not lengthen the path.
     */
    private fun measurePredictIkPrealignPlanarDistance(start: Vec3, end: Vec3): Double {
        val dx = end.x - start.x
        val dz = end.z - start.z
        return sqrt(dx * dx + dz * dz)
    }
}
