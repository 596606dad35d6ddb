package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.root_motion.source.PredictIkPathTakeoverSource
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class GraphAnimationController(
    private val animController: AnimationPlaybackController
) {

    private val logger: Logger = LoggerFactory.getLogger(GraphAnimationController::class.java)

    private enum class GenericStairTakeoverReleaseTarget {
        NONE,
        STAND,
        HOLD
    }

    @Volatile
    private var meshCompRecoveryFrontFootLatch: String? = null

    @Volatile
    private var meshCompRecoveryForcedLockWorldTarget: Vec3? = null

    @Volatile
    private var meshCompRecoveryForcedLockWorldTargetSide: String? = null

    @Volatile
    private var meshCompRecoveryForcedLockWorldTargetSource: String? = null

    @Volatile
    private var meshCompRecoveryPausedForInput: Boolean = false

    @Volatile
    private var meshCompRecoveryPausedForFootSupport: Boolean = false

    @Volatile
    private var meshCompRecoveryHoldOffsetY: Double? = null

    @Volatile
    private var meshCompRecoveryHoldGravityFallbackActive: Boolean = false

    @Volatile
    private var genericStairTakeoverReleaseTarget: GenericStairTakeoverReleaseTarget =
        GenericStairTakeoverReleaseTarget.NONE

    @Volatile
    private var genericStairMeshRecoveryPoseActive: Boolean = false

    @Volatile
    private var meshCompRecoveryActivationPrelock: Boolean = false

    @Volatile
    private var genericStairRecoveryLastVisibleGameTime: Long = Long.MIN_VALUE

    @Volatile
    private var genericStairTakeoverWasActiveLastTick: Boolean = false

    @Volatile
    private var genericStairStepUpHandoff: GenericStairStepUpHandoff? = null

    @Volatile
    private var meshRecoveryFootLockRestoreClampWasActive: Boolean = false

    fun shouldPauseMeshCompensationRestoreForInputWait(): Boolean {
        return shouldPauseMeshCompensationRestoreForInputWait(
            restorePauseRequested = meshCompRecoveryPausedForInput || meshCompRecoveryPausedForFootSupport || readBooleanValue(getGraphParameter("spark.mesh_recovery.restore_pause")),
            holdGravityFallbackActive = meshCompRecoveryHoldGravityFallbackActive,
            hasLiveGenericStairTakeoverSource = hasLiveGenericStairTakeoverSource()
        )
    }

    fun constrainMeshCompensationRestoreOffsetForFootLock(
        currentOffsetY: Double,
        proposedOffsetY: Double,
        deltaTimeSec: Double,
        syncRestoreTicksRemaining: Int? = null
    ): Double {
        // A missing, negative or non-finite parameter falls back to a rise speed of 3.0 per
        // second.
        val maxRiseSpeed = readDoubleValue(getGraphParameter("spark.mesh_recovery.foot_lock_restore_speed"))
            ?.takeIf { it.isFinite() && it >= 0.0 }
            ?: 3.0
        val result = resolveFootLockAwareMeshRecoveryRestoreOffset(
            currentOffsetY = currentOffsetY,
            requestedNextOffsetY = proposedOffsetY,
            deltaTimeSec = deltaTimeSec,
            frontLockActive = shouldConstrainMeshCompensationRestoreForFootLock(),
            maxRiseSpeed = maxRiseSpeed,
            syncRestoreTicksRemaining = syncRestoreTicksRemaining
        )
        // Logging runs before returning so the clamp-state latch stays current on every call.
        logMeshRecoveryFootLockRestoreConstraint(result, maxRiseSpeed)
        return result.offsetY
    }

    private fun shouldConstrainMeshCompensationRestoreForFootLock(): Boolean {
        // The constraint applies only with a finite forced world target and a resolvable side. The
        // forced side wins over the front-foot latch.
        val targetWorld = meshCompRecoveryForcedLockWorldTarget?.takeIf { isFiniteVec3(it) } ?: return false
        val lockSide = normalizeSideValue(meshCompRecoveryForcedLockWorldTargetSide)
            ?: normalizeSideValue(meshCompRecoveryFrontFootLatch)
            ?: return false
        // The live graph parameter wins; the latched path version is used only when the parameter
        // is absent.
        val pathVersion = readLongValue(getGraphParameter("spark.stair_path.path_version"))
            ?: meshRecoveryLatchedPathVersionOrNull()
        if (!isStairFrontFootLockTargetCacheValid(lockSide, pathVersion)) {
            return false
        }
        val recoveryVisible = isGenericStairMeshRecoveryLogicallyVisible()
        if (!recoveryVisible) {
            return false
        }
        return resolveStairFrontFootRecoveryLockActive(
            liveTakeoverPresent = hasLiveGenericStairTakeoverSource(),
            frontFootLockSelected = false,
            frontFootLockActive = isMeshRecoveryFrontFootLockActive(),
            recoveryLogicallyVisible = recoveryVisible
        ) &&
            targetWorld.y.isFinite() &&
            lockSide.isNotBlank()
    }

    private fun logMeshRecoveryFootLockRestoreConstraint(
        result: FootLockAwareMeshRecoveryRestoreOffset,
        maxRiseSpeed: Double
    ) {
        if (!DbeRuntimeDiagnostics.meshRecoveryTraceEnabled()) {
            return
        }
        val debugFrameIndex = animController.ikSamplingDebugFrameIndex
        // The latch updates whenever tracing is on, even when INFO is disabled, so a later
        // "changed" line reflects real transitions.
        val changed = result.clamped != meshRecoveryFootLockRestoreClampWasActive
        meshRecoveryFootLockRestoreClampWasActive = result.clamped
        if (!logger.isInfoEnabled) {
            return
        }
        // Logs on every clamp on/off transition, and otherwise every 10th debug frame while the
        // clamp is still active.
        val shouldLog = changed || (result.clamped && (debugFrameIndex % 10L) == 0L)
        if (!shouldLog) {
            return
        }

        val animatableTarget = animatable.animatable
        val livingEntity = animatableTarget as? Entity
        val level = livingEntity?.level()
        val side = when {
            level == null -> "UNKNOWN"
            level.isClientSide -> "CLIENT"
            else -> "SERVER"
        }
        val entityId = livingEntity?.id ?: -1
        // Falls back from the level time to the controller's last sampled time, then to -1.
        val gameTime = level?.gameTime ?: animController.ikSamplingDebugLastGameTime ?: -1L
        logger.info(
            "[MeshRecoveryFootLockRestoreClamp] side={} id={} tick={} frame={} frontLock={} clamped={} currentOff={} proposedOff={} resolvedOff={} maxRiseDelta={} maxRiseSpeed={} lockSide={} lockTarget={} lockSource={} meshActive={} meshVisible={}",
            side,
            entityId,
            gameTime,
            debugFrameIndex,
            result.frontLockActive,
            result.clamped,
            formatDebugScalar(result.currentOffsetY),
            formatDebugScalar(result.proposedOffsetY),
            formatDebugScalar(result.offsetY),
            formatDebugScalar(result.maxRiseDelta),
            formatDebugScalar(maxRiseSpeed),
            meshCompRecoveryForcedLockWorldTargetSide
                ?: meshCompRecoveryFrontFootLatch
                ?: "null",
            meshCompRecoveryForcedLockWorldTarget,
            meshCompRecoveryForcedLockWorldTargetSource ?: "null",
            animController.meshCompensationActive,
            isGenericStairMeshRecoveryLogicallyVisible()
        )
    }

    private fun isGenericStairHoldLatched(): Boolean {
        // The hold counts as latched if any of these is true: the HOLD release target, an input or
        // foot-support pause, or the graph's restore_pause flag.
        return genericStairTakeoverReleaseTarget == GenericStairTakeoverReleaseTarget.HOLD ||
            meshCompRecoveryPausedForInput ||
            meshCompRecoveryPausedForFootSupport ||
            readBooleanValue(getGraphParameter("spark.mesh_recovery.restore_pause"))
    }

    private fun isGenericStairMeshRecoveryLogicallyVisible(): Boolean {
        return shouldTreatGenericStairMeshRecoveryVisible(
            meshRecoveryVisible = isMeshRecoveryVisible(),
            holdLatched = isGenericStairHoldLatched(),
            forwardPushSmoothingActive = isMeshRecoveryForwardPushSmoothingActive(),
            prelockPending = meshCompRecoveryActivationPrelock,
            completedAscentHandoffActive = currentGenericStairCompletedAscentHandoff() != null
        )
    }

    fun shouldRouteGroundLocomotionToStairHold(): Boolean {
        return shouldRouteGenericStairPoseForGroundLocomotion(
            holdLatched = isGenericStairHoldLatched(),
            meshRecoveryPoseActive = genericStairMeshRecoveryPoseActive,
            recoveryLogicallyVisible = isMeshRecoveryVisible()
        )
    }

    fun shouldSuppressPredictIkInterruptionPauseForGenericStair(): Boolean {
        if (isGenericStairHoldLatched()) {
            return true
        }
        if (hasLiveGenericStairTakeoverSource()) {
            return true
        }
        val lastVisibleTime = genericStairRecoveryLastVisibleGameTime
        // Long.MIN_VALUE is the "never visible" sentinel, and it also keeps the subtraction from
        // overflowing.
        if (lastVisibleTime != Long.MIN_VALUE) {
            val now = currentPredictIkGameTime()
            val age = now - lastVisibleTime
            // Suppression holds for 0 to 8 ticks after recovery was last visible. A negative age
            // means the clock went backwards or is unknown, so it does not count.
            if (age in 0..8) {
                return true
            }
        }
        return false
    }

    /**
     * 上个 tick 仍由楼梯接管驱动、当前已没有存活的楼梯接管源，但网格恢复在逻辑上仍可见时，
     * 提前判定需要暂停。
     */
    private fun shouldPreemptivelyPauseForStairRecovery(): Boolean {
        // Fires only on the tick right after a stair takeover ends, while recovery still looks
        // visible.
        if (!genericStairTakeoverWasActiveLastTick) {
            return false
        }
        if (hasLiveGenericStairTakeoverSource()) {
            return false
        }
        return isGenericStairMeshRecoveryLogicallyVisible()
    }

    private fun isForwardHeldForGenericStairTakeover(): Boolean {
        val animatableTarget = animatable.animatable
        val entity = animatableTarget as? Entity
        val inputForward = buildStairHoldInputSnapshot(entity).forwardAxis
        // Forward input counts as held above 0.2. The same threshold is passed on for programmatic
        // move intent.
        val inputForwardHeld = inputForward > 0.2f
        return resolveGenericStairTakeoverForwardHeld(
            isPlayer = entity is Player,
            inputForwardHeld = inputForwardHeld,
            programmaticMoveIntentStrength = resolveGenericStairProgrammaticMoveIntent(),
            threshold = 0.2f
        )
    }

    private fun resolveGenericStairProgrammaticMoveIntent(): Float {
        // The strongest positive reading across all intent and speed parameters wins. Missing or
        // non-positive values are ignored, and 0 means no intent.
        return listOf(
            getGraphParameter("locomotion_intent_active"),
            getGraphParameter("locomotion_intent_magnitude"),
            getGraphParameter("locomotion_target_speed_per_tick"),
            getGraphParameter("inputMagnitude"),
            getGraphParameter("speed"),
            getGraphParameter("spark.predict_ik.raw_input_active"),
            getGraphParameter("spark.predict_ik.raw_input_magnitude")
        )
            .mapNotNull(::readFloatValue)
            .filter { it > 0f }
            .maxOrNull()
            ?: 0f
    }

    fun shouldFreezeVerticalMotionForMeshRecoveryWait(): Boolean {
        return shouldFreezeVerticalMotionForMeshRecoveryWait(
            explicitPausePresent = hasExplicitMeshRecoveryInputPause(),
            holdGravityFallbackActive = meshCompRecoveryHoldGravityFallbackActive,
            holdResumePending = isGenericStairHoldResumeTakeoverPendingCommit(),
            baseMeshRecoveryActive = currentGenericStairCompletedAscentHandoff() != null,
            hasActiveTakeoverSource = hasLiveGenericStairTakeoverSource()
        )
    }

    fun meshRecoveryVerticalFreezeAnchorY(): Double? {
        val ascentHoldOffsetY = currentGenericStairCompletedAscentHandoff()?.targetY
        // Each ground point comes from the stair path parameter first, then the body-path
        // parameter, then the latched value.
        val endGround = readVec3Value(getGraphParameter("spark.stair_path.end_ground"))
            ?: readVec3Value(getGraphParameter("spark.locomotion.body_path.end_ground"))
            ?: meshRecoveryLatchedEndGroundOrNull()
        val startGround = readVec3Value(getGraphParameter("spark.stair_path.start_ground"))
            ?: readVec3Value(getGraphParameter("spark.locomotion.body_path.start_ground"))
            ?: meshRecoveryLatchedStartGroundOrNull()
        return resolveGenericStairMeshRecoveryHoldSupportY(
            ascentHoldOffsetY = ascentHoldOffsetY,
            endGround = endGround,
            startGround = startGround,
            stairHoldOffset = meshCompRecoveryHoldOffsetY
        )
    }

    private fun hasExplicitMeshRecoveryInputPause(): Boolean {
        // Foot-support pauses are left out on purpose; only input-driven pauses can be cancelled
        // by a move override.
        val explicitInputPause = meshCompRecoveryPausedForInput ||
            readBooleanValue(getGraphParameter("spark.mesh_recovery.restore_pause"))
        if (!explicitInputPause) {
            return false
        }

        val animatableTarget = animatable.animatable
        // Non-living targets get an input snapshot built from null.
        val inputSnapshot = buildStairHoldInputSnapshot(animatableTarget as? LivingEntity)
        return !shouldCancelGenericStairInputHoldForMoveOverride(
            inputForward = inputSnapshot.forwardAxis,
            inputLeft = inputSnapshot.leftAxis,
            threshold = 0.2f
        )
    }

    private fun startMeshRecoveryHoldGravityFallback() {
        // The mode to restore and the velocity reset are captured only on the first start. Calling
        // this again while active must not overwrite the saved mode with MC_GRAVITY_FALL.
        if (!meshCompRecoveryHoldGravityFallbackActive) {
            animController.meshCompensationLastRestoreMode = animController.meshCompensationRestoreMode
            animController.meshCompensationOffsetVelY = 0.0
        }
        meshCompRecoveryHoldGravityFallbackActive = true
        animController.meshCompensationRestoreMode = AnimationPlaybackController.MeshCompensationRestoreMode.MC_GRAVITY_FALL
    }

    private fun clearMeshRecoveryHoldGravityFallback() {
        if (!meshCompRecoveryHoldGravityFallbackActive) {
            return
        }
        meshCompRecoveryHoldGravityFallbackActive = false
        if (animController.meshCompensationRestoreMode == AnimationPlaybackController.MeshCompensationRestoreMode.MC_GRAVITY_FALL) {
            // The previous mode is restored only if gravity fall is still the current mode, so a
            // mode set by someone else during the fallback is kept. If the saved mode was gravity
            // fall too, it falls back to LINEAR_TO_ZERO so the fallback cannot restore itself.
            animController.meshCompensationRestoreMode = if (
                animController.meshCompensationLastRestoreMode ==
                    AnimationPlaybackController.MeshCompensationRestoreMode.MC_GRAVITY_FALL
            ) {
                // 上一种模式也是 gravity fall 时，恢复为 linear。
                AnimationPlaybackController.MeshCompensationRestoreMode.LINEAR_TO_ZERO
            } else {
                animController.meshCompensationLastRestoreMode
            }
        }
        // Velocity is reset on exit as well, so the restored mode does not inherit the fall speed.
        animController.meshCompensationOffsetVelY = 0.0
    }

    private fun hasLiveGenericStairTakeoverSource(): Boolean {
        val source = activePredictIkTakeoverSource() ?: return false
        // Only a takeover source with effector id "stair" counts, in any letter case.
        return source.effectorId.equals("stair", ignoreCase = true)
    }

    private fun beginGenericStairStepUpHandoff(
        source: PredictIkPathTakeoverSource,
        reason: String,
        releaseTarget: GenericStairTakeoverReleaseTarget
    ) {
        // Handoffs apply only to stair takeover sources.
        if (!source.effectorId.equals("stair", ignoreCase = true)) {
            return
        }
        // A source being replaced by another one is not a real release, so no step-up handoff is
        // armed.
        if (reason == "replace_source") {
            return
        }
        // The handoff is never armed without a game time, because its suppression window is
        // measured from now.
        val now = currentPredictIkGameTime()
        if (now == Long.MIN_VALUE) {
            return
        }

        val progress = source.progress
        val planarProgress = source.planarProgress
        // Works on a copy of the track points and only reads the first and last entries; an empty
        // track leaves both Y values null.
        val trackPoints = source.trackPointsCopy()
        val targetY = trackPoints.lastOrNull()?.y?.takeIf { it.isFinite() }
        val startY = trackPoints.firstOrNull()?.y?.takeIf { it.isFinite() }
        val heightDelta = if (startY != null && targetY != null) targetY - startY else Double.NaN
        // Vanilla step-up is suppressed for 12 game ticks after the handoff starts. When either
        // end of the track is missing or non-finite, heightDelta becomes NaN instead of a guess.
        // For example, a track from y=64.0 to y=65.0 gives heightDelta 1.0.
        val handoff = GenericStairStepUpHandoff(
            pathVersion = source.pathVersion,
            startedGameTime = now,
            suppressUntilGameTime = now + 12L,
            releaseReason = reason,
            releaseTarget = releaseTarget,
            progress = progress,
            planarProgress = planarProgress,
            targetY = targetY,
            heightDelta = heightDelta
        )
        genericStairStepUpHandoff = handoff
        tracePredictIkRelease(
            stage = "controller_stepup_handoff",
            detail = "action=arm pathVersion=${handoff.pathVersion} reason=$reason releaseTarget=$releaseTarget started=$now until=${handoff.suppressUntilGameTime} progress=${formatDebugScalar(progress)} planarProgress=${formatDebugScalar(planarProgress)} targetY=${formatDebugScalar(targetY)} heightDelta=${formatDebugScalar(heightDelta)}"
        )
    }

    private fun clearGenericStairStepUpHandoff(reason: String) {
        val handoff = genericStairStepUpHandoff ?: return
        genericStairStepUpHandoff = null
        tracePredictIkRelease(
            stage = "controller_stepup_handoff",
            detail = "action=clear reason=$reason pathVersion=${handoff.pathVersion} started=${handoff.startedGameTime} until=${handoff.suppressUntilGameTime} releaseReason=${handoff.releaseReason} releaseTarget=${handoff.releaseTarget}"
        )
    }

    private fun shouldSuppressVanillaStepUpForGenericStairHandoff(): Boolean {
        val handoff = genericStairStepUpHandoff ?: return false
        val now = currentPredictIkGameTime()
        // Long.MIN_VALUE marks an unavailable game clock; the handoff is cleared instead of kept.
        // Once the clock passes suppressUntilGameTime, the first call after that drops the
        // handoff, so expiry needs no timer.
        if (now == Long.MIN_VALUE || now > handoff.suppressUntilGameTime) {
            clearGenericStairStepUpHandoff("expired")
            return false
        }
        return true
    }
}
