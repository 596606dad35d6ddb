package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.mesh_compensation.MeshCompensationCommand
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.root_motion.source.PredictIkPathTakeoverSource
import cn.velvatec.animation_graph.execution.InputSnapshot
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger

class GraphAnimationController {

    private val animController: AnimationPlaybackController
    private val logger: Logger
    @Volatile private var meshCompRecoveryPausedForInput: Boolean
    @Volatile private var meshCompRecoveryPausedForFootSupport: Boolean
    @Volatile private var meshCompRecoveryAwaitingFreshPress: Boolean
    @Volatile private var meshCompRecoveryReleaseObserved: Boolean
    @Volatile private var meshCompRecoveryResumeGranted: Boolean
    @Volatile private var meshCompRecoveryFreezeAfterHoldResume: Boolean
    @Volatile private var meshCompRecoveryForwardHeldLastTick: Boolean
    @Volatile private var meshCompRecoveryForwardHoldStartGameTime: Long
    @Volatile private var meshCompRecoveryResumeTrigger: String?
    @Volatile private var meshCompRecoveryHoldOffsetY: Double?
    @Volatile private var meshCompRecoveryHoldResumePathVersion: Long
    @Volatile private var meshCompRecoveryHoldResumePendingCommit: Boolean
    @Volatile private var genericStairTakeoverReleaseTarget: GenericStairTakeoverReleaseTarget
    @Volatile private var genericStairMeshRecoveryPoseActive: Boolean
    @Volatile private var meshCompRecoveryActivationPrelock: Boolean
    @Volatile private var genericStairHoldBoundaryConsumed: Boolean
    @Volatile private var stairResidualPlanarLockActive: Boolean
    @Volatile private var genericStairTakeoverWasActiveLastTick: Boolean
    @Volatile private var genericStairPostDescentLockSuppressionUntilGameTime: Long
    @Volatile private var genericStairPostDescentRecoveryLocksSuppressed: Boolean
    @Volatile private var stairResidualPlanarLockTicksRemaining: Int
    @Volatile private var genericStairHoldBoundaryBlockedPathVersion: Long
    @Volatile private var genericStairHoldBoundaryBlockedPathSignature: Long
    @Volatile private var stairBodyLeanPitchDeg: Double
    @Volatile private var stairBodyLeanTargetPitchDeg: Double
    @Volatile private var meshRecoveryFootLockRestoreClampWasActive: Boolean
    private var predictIkTakeoverSource: PredictIkPathTakeoverSource?
    private var predictIkTakeoverStickyPublish: PredictIkTakeoverPublishedState?
    private var predictIkTakeoverStickyPublishGameTime: Long
    private var lastFinishedGenericStairPathVersion: Long
    private var lastFinishedGenericStairPathSignature: Long

    private enum class GenericStairTakeoverReleaseTarget {
        NONE,
        STAND,
        HOLD
    }

    private fun clearPredictIkTakeoverSource(reason: String = "clear") {
        val source = predictIkTakeoverSource ?: return
        var genericReleaseTarget = resolveGenericStairTakeoverReleaseTarget(source)
        // The hold gravity fallback is forced only on a normal "finished_or_marked" release; it
        // overrides the release target to HOLD and consumes the pending hold-resume path version
        // so it cannot fire again for the same path.
        val forceHoldGravityFallback = reason == "finished_or_marked" && shouldForceGenericStairHoldGravityFallbackOnRelease(
            source.pathVersion,
            meshCompRecoveryHoldResumePathVersion,
            isForwardHeldForGenericStairTakeover(),
            resolveCurrentGenericStairMeshRecoveryProgress(),
            1.0f,
        )
        if (forceHoldGravityFallback) {
            genericReleaseTarget = GenericStairTakeoverReleaseTarget.HOLD
            startMeshRecoveryHoldGravityFallback()
            meshCompRecoveryHoldResumePathVersion = Long.MIN_VALUE
            meshCompRecoveryHoldResumePendingCommit = false
        } else if (source.pathVersion == meshCompRecoveryHoldResumePathVersion) {
            meshCompRecoveryHoldResumePathVersion = Long.MIN_VALUE
            meshCompRecoveryHoldResumePendingCommit = false
        }
        // Progress of 0.999 is treated as complete to absorb float rounding near 1.0; only
        // completed stair paths record their version and track signature as finished.
        if (
            reason == "finished_or_marked" &&
            source.effectorId.equals("stair", ignoreCase = true) &&
            source.progress >= 0.999f
        ) {
            lastFinishedGenericStairPathVersion = source.pathVersion
            lastFinishedGenericStairPathSignature =
                computeStairTakeoverPathSignature(source.trackPointsCopy())
            // Post-descent lock suppression is armed only for completed stair paths whose track
            // actually goes down.
            if (isGenericStairDescendingTrack(source.trackPointsCopy())) {
                armGenericStairPostDescentLockSuppression(source)
            }
        }
        // A stair path that ended past the hold boundary but short of completion blocks re-entry for that path.
        if (
            reason == "finished_or_marked" &&
            source.effectorId.equals("stair", ignoreCase = true) &&
            source.planarProgress >= 0.4999 &&
            source.progress < 0.999f
        ) {
            genericStairHoldBoundaryBlockedPathVersion = source.pathVersion
            genericStairHoldBoundaryBlockedPathSignature =
                computeStairTakeoverPathSignature(source.trackPointsCopy())
        }
        // The release target is stored only for finished or marked releases; other reasons such as
        // a protocol exit leave it unchanged.
        if (reason == "finished_or_marked" && genericReleaseTarget != GenericStairTakeoverReleaseTarget.NONE) {
            genericStairTakeoverReleaseTarget = genericReleaseTarget
            // A STAND release resets all mesh recovery state at once, while HOLD keeps it so the
            // hold flow can continue.
            if (genericReleaseTarget == GenericStairTakeoverReleaseTarget.STAND) {
                resetGenericStairTakeoverToStand(source)
            }
        }
        // Keep publishing the final takeover state after a completed (or non-stair) release.
        val shouldKeepStickyPublish =
            reason == "finished_or_marked" &&
                (!source.effectorId.equals("stair", ignoreCase = true) || source.progress >= 0.999f)
        predictIkTakeoverStickyPublish = if (shouldKeepStickyPublish) {
            PredictIkTakeoverPublishedState(
                effectorId = source.effectorId,
                pathVersion = source.pathVersion,
                progress = source.progress,
                planarProgress = source.planarProgress,
                traveledPlanarDistance = source.traveledPlanarDistance,
                totalPlanarDistance = source.totalPlanarDistance,
                remainingTimeSec = source.remainingTimeSec,
                currentPlanarSpeed = source.currentPlanarSpeed,
                currentYawDeg = source.currentYawDeg,
                planarClampAfterLift = source.planarClampAfterLift,
                remainingVerticalDistance = source.remainingVerticalDistance,
            )
        } else {
            null
        }
        // Long.MIN_VALUE marks "no sticky publish", matching the null state above.
        predictIkTakeoverStickyPublishGameTime =
            if (shouldKeepStickyPublish) currentPredictIkGameTime() else Long.MIN_VALUE
        // The step-up handoff runs before the source is removed from the playback controller, so
        // it still sees the source's final progress.
        beginGenericStairStepUpHandoff(source, reason, genericReleaseTarget)
        tracePredictIkRelease(
            stage = "controller_takeover_clear",
            details = buildString {
                append("reason=").append(reason)
                append(" effector=").append(source.effectorId)
                append(" pathVersion=").append(source.pathVersion)
                append(" progress=").append(formatDebugScalar(source.progress.toDouble()))
                append(" planarProgress=").append(formatDebugScalar(source.planarProgress.toDouble()))
                append(" genericReleaseTarget=").append(genericReleaseTarget.name)
                append(" forceHoldGravityFallback=").append(forceHoldGravityFallback)
                append(" traveledPlanar=").append(formatDebugScalar(source.traveledPlanarDistance))
                append(" totalPlanar=").append(formatDebugScalar(source.totalPlanarDistance))
                append(" remainingTime=").append(formatDebugScalar(source.remainingTimeSec))
                append(" marked=").append(source.status.markedForRemoval)
                append(" finished=").append(source.isFinished)
            },
        )
        // The source is removed from playback and the field nulled last, after every step above
        // has read it; a second call then returns at the first line.
        animController.removeRootMotionSourceById(source.id)
        predictIkTakeoverSource = null
    }

    /**
     * Returns false for a null or non-stair source. Stand settling is tried first, and hold
     * settling at the 0.5 boundary only when stand did not settle, so at most one settle happens
     * per call.
     */
    private fun syncGenericStairTakeoverInputBoundary(source: PredictIkPathTakeoverSource?): Boolean {
        val genericSource = source?.takeIf { it.effectorId.equals("stair", ignoreCase = true) }
            ?: return false
        // Forward input is pushed into the source before settling, because the settle checks
        // depend on the current forward state.
        genericSource.updateGenericStairForwardInput(isForwardHeldForGenericStairTakeover())
        val settledToStand = genericSource.settleGenericStairStandReleaseWithoutBacktrack()
        val settledToHold = !settledToStand &&
            genericSource.settleGenericStairHoldReleaseWithoutBacktrack(0.5f)
        val settled = settledToStand || settledToHold
        if (settled) {
            tracePredictIkRelease(
                stage = "controller_takeover_hold_settle",
                details = buildString {
                    append("pathVersion=").append(genericSource.pathVersion)
                    append(" progress=").append(formatDebugScalar(genericSource.progress.toDouble()))
                    append(" planarProgress=").append(formatDebugScalar(genericSource.planarProgress.toDouble()))
                    append(" traveledPlanar=").append(formatDebugScalar(genericSource.traveledPlanarDistance))
                    append(" totalPlanar=").append(formatDebugScalar(genericSource.totalPlanarDistance))
                    append(" releaseTarget=").append(genericSource.genericStairReleaseTargetProgress())
                    append(" action=")
                        .append(if (settledToStand) "stand_no_backtrack" else "hold_no_backtrack")
                },
            )
        }
        return settled
    }

    /**
     * Returns true only when a stair takeover was running and the graph lacks the stair protocol;
     * the source is cleared first and the stair runtime is reset after it.
     */
    private fun clearGenericStairTakeoverForMissingProtocol(
        graph: ParallelGraphInstance,
        source: PredictIkPathTakeoverSource?,
    ): Boolean {
        val genericSource = source?.takeIf { it.effectorId.equals("stair", ignoreCase = true) }
            ?: return false
        if (hasGenericStairTakeoverProtocol(graph)) {
            return false
        }
        val reason = "generic_stair_protocol_missing"
        tracePredictIkRelease(
            stage = "controller_takeover_protocol_gate",
            details = buildString {
                append("action=clear_missing_protocol")
                append(" graph=").append(graph.definition.id)
                append(" pathVersion=").append(genericSource.pathVersion)
                append(" progress=").append(formatDebugScalar(genericSource.progress.toDouble()))
                append(" planarProgress=").append(formatDebugScalar(genericSource.planarProgress.toDouble()))
                append(" meshOffset=").append(formatDebugScalar(animController.getMeshCompensationOffsetY()))
                append(" meshTarget=").append(formatDebugScalar(animController.getMeshCompensationTargetOffsetY()))
            },
        )
        // This reason is not "finished_or_marked", so no finished or blocked path is recorded, no
        // sticky state is published, and no release target is stored.
        clearPredictIkTakeoverSource(reason)
        resetGenericStairRuntimeForProtocolExit(reason)
        return true
    }

    /**
     * The mesh compensation hard reset and the graph parameter clear stop the graph from going on
     * with stair mesh recovery after the protocol has gone.
     */
    private fun resetGenericStairRuntimeForProtocolExit(reason: String) {
        val entity = animatable.animatable as? LivingEntity
        resetMeshRecoveryGateState()
        genericStairTakeoverReleaseTarget = GenericStairTakeoverReleaseTarget.NONE
        applyMeshCompensationCommand(
            entity = entity,
            command = MeshCompensationCommand.HardReset(
                reason = reason,
                correction = "body_path_takeover_mesh",
            ),
        )
        clearGenericStairGraphParameters(reason)
        publishStairBodyLeanParameters()
    }

    /**
     * STAND takes priority over HOLD; a source that is not a stair always gives NONE.
     */
    private fun resolveGenericStairTakeoverReleaseTarget(
        source: PredictIkPathTakeoverSource
    ): GenericStairTakeoverReleaseTarget {
        if (!source.effectorId.equals("stair", ignoreCase = true)) {
            return GenericStairTakeoverReleaseTarget.NONE
        }
        return when {
            source.isGenericStairReleasedToStand() -> GenericStairTakeoverReleaseTarget.STAND
            source.isGenericStairReleasedToHold(0.5f) -> GenericStairTakeoverReleaseTarget.HOLD
            else -> GenericStairTakeoverReleaseTarget.NONE
        }
    }

    /**
     * The time window is 20 game ticks from now, and is left unset when no game time is available.
     * The boolean latch is set whether or not a time is known.
     */
    private fun armGenericStairPostDescentLockSuppression(source: PredictIkPathTakeoverSource) {
        val now = currentPredictIkGameTime()
        if (now != Long.MIN_VALUE) {
            genericStairPostDescentLockSuppressionUntilGameTime = now + 20L
        }
        genericStairPostDescentRecoveryLocksSuppressed = true
        clearStairFrontFootRecoveryLockState()
        clearStairRearFootLockLatch()
        clearStairRearRecoveryTargetLatch()
        if (DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
            logger.info(
                "[StairPostDescentLockSuppress] action=arm pathVersion={} until={} progress={} planarProgress={} meshOffset={} meshTarget={}",
                source.pathVersion,
                genericStairPostDescentLockSuppressionUntilGameTime,
                formatDebugScalar(source.progress.toDouble()),
                formatDebugScalar(source.planarProgress.toDouble()),
                formatDebugScalar(animController.getMeshCompensationOffsetY()),
                formatDebugScalar(animController.getMeshCompensationTargetOffsetY()),
            )
        }
    }

    /**
     * A live takeover always wins over suppression. While the latch is set, suppression holds
     * whatever the timer says.
     */
    private fun shouldSuppressGenericStairPostDescentRecoveryLocks(
        liveTakeoverActive: Boolean
    ): Boolean {
        if (liveTakeoverActive) {
            return false
        }
        if (genericStairPostDescentRecoveryLocksSuppressed) {
            return true
        }
        val now = currentPredictIkGameTime()
        val until = genericStairPostDescentLockSuppressionUntilGameTime
        // With no game time known, an armed window counts as active. The window is cleared only
        // once it has run out and mesh recovery is no longer visible.
        val active = until != Long.MIN_VALUE && (now == Long.MIN_VALUE || now <= until)
        if (!active && !isMeshRecoveryVisible()) {
            genericStairPostDescentLockSuppressionUntilGameTime = Long.MIN_VALUE
        }
        return active
    }

    // A track descends when it ends lower than it starts and has at least one downward segment.
    private fun isGenericStairDescendingTrack(points: List<Vec3>): Boolean {
        // At least two finite points are needed. The 0.05 margin ignores small Y jitter: starting
        // at y=10.0, the end must be below 9.95, and at least one step must drop more than 0.05.
        if (points.size < 2) {
            return false
        }
        val startY = points.first().y
        val terminalY = points.last().y
        if (!startY.isFinite() || !terminalY.isFinite()) {
            return false
        }
        if (terminalY >= startY - 0.05) {
            return false
        }
        return points.zipWithNext().any { (from, to) -> to.y < from.y - 0.05 }
    }

    /**
     * Every recovery latch, timer and path version goes back to its idle value, and the
     * graph-facing flags and body lean are zeroed, so the next path starts from a standing pose.
     */
    private fun resetGenericStairTakeoverToStand(source: PredictIkPathTakeoverSource) {
        val entity = animatable.animatable as? LivingEntity
        meshCompRecoveryPausedForInput = false
        meshCompRecoveryPausedForFootSupport = false
        meshCompRecoveryAwaitingFreshPress = false
        meshCompRecoveryReleaseObserved = false
        meshCompRecoveryResumeGranted = false
        meshCompRecoveryFreezeAfterHoldResume = false
        meshCompRecoveryForwardHeldLastTick = false
        meshCompRecoveryForwardHoldStartGameTime = Long.MIN_VALUE
        meshCompRecoveryResumeTrigger = null
        meshCompRecoveryHoldOffsetY = null
        meshCompRecoveryHoldResumePathVersion = Long.MIN_VALUE
        clearMeshRecoveryHoldGravityFallback()
        genericStairTakeoverReleaseTarget = GenericStairTakeoverReleaseTarget.NONE
        genericStairMeshRecoveryPoseActive = false
        clearGenericStairMeshRecoveryTimeline()
        genericStairPostDescentLockSuppressionUntilGameTime = Long.MIN_VALUE
        genericStairPostDescentRecoveryLocksSuppressed = false
        meshCompRecoveryActivationPrelock = false
        meshRecoveryFootLockRestoreClampWasActive = false
        clearMeshRecoveryBodyPathLatch()
        genericStairTakeoverWasActiveLastTick = false
        genericStairHoldBoundaryConsumed = false
        stairResidualPlanarLockActive = false
        stairResidualPlanarLockTicksRemaining = 0
        clearStairRearLegRecoveryTilt()
        applyMeshCompensationCommand(
            entity = entity,
            command = MeshCompensationCommand.HardReset(
                reason = "generic_stair_release_to_stand",
                correction = "body_path_takeover_mesh",
            ),
        )
        writeSharedGraphParameter("spark.mesh_recovery.wait_repress", false)
        writeSharedGraphParameter("spark.mesh_recovery.wait_foot_support", false)
        writeSharedGraphParameter("spark.mesh_recovery.restore_pause", false)
        publishGroundStateMachinePause(paused = false, reason = "generic_stair_release_to_stand")
        stairBodyLeanTargetPitchDeg = 0.0
        stairBodyLeanPitchDeg = 0.0
        publishStairBodyLeanParameters()
        tracePredictIkRelease(
            stage = "controller_takeover_stand_reset",
            details = "pathVersion=${source.pathVersion} progress=${formatDebugScalar(source.progress.toDouble())} meshReset=true",
        )
    }

    /**
     * This adapts the entity and input snapshot to the overload that compares the jump input with
     * the graph's "isJumping" parameter.
     */
    private fun shouldCancelGenericStairTakeoverForJumpPresentation(
        entity: LivingEntity,
        inputSnapshot: InputSnapshot,
    ): Boolean {
        return shouldCancelGenericStairTakeoverForJumpPresentation(
            inputJump = inputSnapshot.jump,
            graphIsJumping = readFloatValue(getGraphParameter("isJumping")),
        )
    }

}
