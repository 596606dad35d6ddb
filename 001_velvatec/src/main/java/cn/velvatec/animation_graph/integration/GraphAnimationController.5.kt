package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.root_motion.policy.RootMotionAxisMask
import cn.velvatec.animation_graph.execution.InputSnapshot
import cn.velvatec.gas.presets.stairs.StairClimbDetector
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import kotlin.math.abs

class GraphAnimationController {
    private lateinit var animController: AnimationPlaybackController
    private lateinit var logger: Logger
    @Volatile
    private var meshCompRecoveryResumeGranted: Boolean = false
    @Volatile
    private var meshCompRecoveryFreezeAfterHoldResume: Boolean = false
    @Volatile
    private var meshCompRecoveryResumeTrigger: String? = null
    @Volatile
    private var meshCompRecoveryHoldResumePathVersion: Long = Long.MIN_VALUE
    @Volatile
    private var meshCompRecoveryHoldResumePendingCommit: Boolean = false
    @Volatile
    private var stairResidualPlanarLockActive: Boolean = false
    @Volatile
    private var stairResidualPlanarLockTicksRemaining: Int = 0
    @Volatile
    private var genericStairStepUpHandoff: GenericStairStepUpHandoff? = null
    @Volatile
    private var meshRecoveryForwardPushHorizontalBypassTicksRemaining: Int = 0
    private var vanillaStepUpImmediateProbeCacheKey: ImmediateStairStepUpProbeKey? = null
    private var vanillaStepUpImmediateProbeCacheResult: Boolean = false

    private fun currentGenericStairCompletedAscentHandoff(): GenericStairStepUpHandoff? {
        val handoff = genericStairStepUpHandoff ?: return null
        val now = currentPredictIkGameTime()
        // Long.MIN_VALUE marks an unknown game time; then the handoff is ignored but kept, and it
        // is cleared only once a known time has passed suppressUntilGameTime.
        if (now == Long.MIN_VALUE || now > handoff.suppressUntilGameTime) {
            if (now != Long.MIN_VALUE && now > handoff.suppressUntilGameTime) {
                clearGenericStairStepUpHandoff("expired")
            }
            return null
        }
        // A live handoff counts only when its recorded release still reads as a completed ascent;
        // otherwise null is returned and the handoff stays stored.
        if (!shouldTreatGenericStairReleaseAsCompletedAscent(
                releaseReason = handoff.releaseReason,
                releaseTargetName = handoff.releaseTarget.name,
                recoveryProgress = handoff.progress,
                releasePlanarProgress = handoff.planarProgress,
                releaseHeightDelta = handoff.heightDelta,
                releaseTargetY = handoff.targetY
            )
        ) {
            return null
        }
        return handoff
    }

    private fun isMeshRecoveryVisible(): Boolean {
        return animController.meshCompensationActive
            || animController.meshCompensationHoldTicks > 0
            || abs(animController.meshCompensationOffsetY) > 1.0E-4
            || abs(animController.meshTranslationOffset.y) > 1.0E-4
    }

    private fun isGenericStairMeshRecoveryPhysicalVisible(): Boolean {
        return isMeshRecoveryVisible()
    }

    fun shouldFreezeHorizontalMotionForMeshRecoveryWait(): Boolean {
        val holdResumePending = isGenericStairHoldResumeTakeoverPendingCommit()
        val entity = animatable.animatable as? LivingEntity
        val input = buildStairHoldInputSnapshot(entity)
        return shouldFreezeHorizontalMotionForMeshRecoveryWait(
            explicitMeshRecoveryInputPause = hasExplicitMeshRecoveryInputPause(),
            freezeAfterHoldResume = meshCompRecoveryFreezeAfterHoldResume,
            stairResidualPlanarLockActive = stairResidualPlanarLockActive,
            meshRecoveryVisible = isMeshRecoveryVisible(),
            hasLiveGenericStairTakeoverSource = hasLiveGenericStairTakeoverSource(),
            resumeGranted = meshCompRecoveryResumeGranted,
            holdResumePendingCommit = holdResumePending,
            horizontalInputActive = abs(input.leftAxis) > 0.2f && abs(input.forwardAxis) <= 0.2f
        )
    }

    fun meshRecoveryHorizontalFreezeReason(): String {
        // The forward-push takeover outranks every other freeze reason while its bypass ticks
        // remain.
        if (shouldSuppressOtherHorizontalMotionForMeshRecoveryForwardPush()) {
            return "mesh_recovery_forward_push_takeover"
        }
        val holdResumePending = isGenericStairHoldResumeTakeoverPendingCommit()
        return meshRecoveryHorizontalFreezeReason(
            explicitMeshRecoveryInputPause = hasExplicitMeshRecoveryInputPause(),
            freezeAfterHoldResume = meshCompRecoveryFreezeAfterHoldResume,
            stairResidualPlanarLockActive = stairResidualPlanarLockActive,
            meshRecoveryVisible = isMeshRecoveryVisible(),
            hasLiveGenericStairTakeoverSource = hasLiveGenericStairTakeoverSource(),
            resumeGranted = meshCompRecoveryResumeGranted,
            holdResumePendingCommit = holdResumePending
        )
    }

    /**
     * Each call spends one bypass tick and reports whether one was left, so a count of 3 yields
     * true three times, then false.
     */
    fun consumeMeshRecoveryForwardPushHorizontalBypass(): Boolean {
        if (meshRecoveryForwardPushHorizontalBypassTicksRemaining <= 0) {
            return false
        }
        meshRecoveryForwardPushHorizontalBypassTicksRemaining =
            (meshRecoveryForwardPushHorizontalBypassTicksRemaining - 1).coerceAtLeast(0)
        return true
    }

    fun isMeshRecoveryForwardPushSmoothingActive(): Boolean {
        return meshRecoveryForwardPushHorizontalBypassTicksRemaining > 0
    }

    fun shouldSuppressOtherHorizontalMotionForMeshRecoveryForwardPush(): Boolean {
        return isMeshRecoveryForwardPushSmoothingActive()
    }

    fun shouldSuppressOtherHorizontalMotionForPredictIkTakeover(): Boolean {
        val source = activePredictIkTakeoverSource()
        // Only a source that runs its own root-motion sweep suppresses other horizontal motion; no
        // source means false.
        return source?.usesCustomRootMotionSweep == true
    }

    private fun isGenericStairHoldResumeTakeoverPendingCommit(): Boolean {
        // Hidden mesh recovery clears the pending commit, so a later visible recovery starts
        // unmarked.
        if (!isMeshRecoveryVisible()) {
            meshCompRecoveryHoldResumePendingCommit = false
            return false
        }
        val progress = resolveCurrentGenericStairMeshRecoveryProgress()
        if (!shouldFreezeGenericStairHoldResumeTakeoverBeforeMeshRecoveryCommit(progress, 1f)) {
            meshCompRecoveryHoldResumePendingCommit = false
            return false
        }
        if (
            shouldMarkGenericStairHoldResumePendingCommit(
                resumeGranted = meshCompRecoveryResumeGranted,
                trigger = meshCompRecoveryResumeTrigger,
                freezeAfterHoldResume = meshCompRecoveryFreezeAfterHoldResume,
                meshRecoveryVisible = true,
                progress = progress,
                effectiveProgressLimit = 1f
            )
        ) {
            meshCompRecoveryHoldResumePendingCommit = true
            return true
        }
        // A pending commit is sticky: once marked it holds while mesh recovery stays visible and
        // the progress gate passes, even after the resume conditions stop matching.
        if (meshCompRecoveryHoldResumePendingCommit) {
            return true
        }
        // Only a takeover source whose effector is "stair" (any case) can keep the hold pending,
        // and only when its path version equals the one recorded for the hold resume.
        val source = activePredictIkTakeoverSource()
        val stairSource = source?.takeIf { it.effectorId.equals("stair", ignoreCase = true) } ?: return false
        // Long.MIN_VALUE is the unset path version, so an unset source version never matches an
        // unset recorded one.
        return stairSource.pathVersion != Long.MIN_VALUE
            && stairSource.pathVersion == meshCompRecoveryHoldResumePathVersion
    }

    private fun shouldKeepStairResidualPlanarLock(): Boolean {
        val keep = shouldRetainStairResidualPlanarLock(
            active = stairResidualPlanarLockActive,
            hasLiveGenericStairTakeoverSource = hasLiveGenericStairTakeoverSource(),
            ticksRemaining = stairResidualPlanarLockTicksRemaining,
            explicitMeshRecoveryInputPause = hasExplicitMeshRecoveryInputPause(),
            resumeGranted = meshCompRecoveryResumeGranted
        )
        // A lock that is not retained also drops its remaining ticks, so it cannot resume later
        // with stale ticks.
        if (!keep) {
            stairResidualPlanarLockTicksRemaining = 0
            return false
        }
        // The countdown pauses while an explicit input pause is active, so the lock outlives the
        // pause by its remaining ticks.
        if (!hasExplicitMeshRecoveryInputPause() && stairResidualPlanarLockTicksRemaining > 0) {
            stairResidualPlanarLockTicksRemaining = (stairResidualPlanarLockTicksRemaining - 1)
                .coerceAtLeast(0)
        }
        return true
    }

    private fun clampHorizontalMotionForMeshRecoveryWait(stage: String) {
        if (
            !(shouldFreezeHorizontalMotionForMeshRecoveryWait() || shouldSuppressOtherHorizontalMotionForMeshRecoveryForwardPush())
        ) {
            return
        }
        val entity = animatable.animatable as? LivingEntity ?: return
        val before = entity.deltaMovement
        // Only the horizontal axes are zeroed; vertical velocity is kept so gravity and step-up
        // continue during the wait.
        if (abs(before.x) > 1.0E-6 || abs(before.z) > 1.0E-6) {
            entity.deltaMovement = Vec3(0.0, before.y, 0.0)
        }
        val after = entity.deltaMovement
        if (DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
            val hasHorizontalVelocity = abs(before.x) > 1.0E-6 || abs(before.z) > 1.0E-6
            // The trace is written only when there was horizontal velocity to clamp, which keeps
            // idle ticks out of the log.
            if (!hasHorizontalVelocity) {
                return
            }
            logger.info(
                "[MeshRecoveryHorizontalClamp] side={} id={} tick={} frame={} stage={} reason={} dmBefore={} dmAfter={} meshVisible={} liveTakeover={} resumeGranted={} holdResumePathVersion={}",
                entity.level()?.let { lvl -> if (lvl.isClientSide) "CLIENT" else "SERVER" } ?: "UNKNOWN",
                entity.id,
                entity.level()?.gameTime ?: currentPredictIkGameTime(),
                animController.ikSamplingDebugFrameIndex,
                stage,
                meshRecoveryHorizontalFreezeReason(),
                formatDebugVec3(before),
                formatDebugVec3(after),
                isMeshRecoveryVisible(),
                hasLiveGenericStairTakeoverSource(),
                meshCompRecoveryResumeGranted,
                meshCompRecoveryHoldResumePathVersion
            )
        }
    }

    private fun hasPredictIkStairWindow(side: String): Boolean {
        // An active movement window is enough; otherwise a path, or its debug copy, of at least
        // two points marks the window.
        if (readBooleanValue(getGraphParameter("spark.predict_ik.$side.movement_window_active"))) {
            return true
        }
        val path = getGraphParameter("spark.predict_ik.$side.path") as? Collection<*>
        // Kotlin compares the elvis result with > 1, so a missing or non-collection parameter
        // counts as size 0.
        if (path?.size ?: 0 > 1) return true
        val debugPath = getGraphParameter("spark.predict_ik.$side.debug_path") as? Collection<*>
        return debugPath?.size ?: 0 > 1
    }

    private fun hasGenericStairWindow(): Boolean {
        if (readBooleanValue(getGraphParameter("spark.stair_path.active"))) {
            return true
        }
        val path = getGraphParameter("spark.stair_path.path") as? Collection<*>
        if (path?.size ?: 0 > 1) return true
        val debugPath = getGraphParameter("spark.stair_path.debug_path") as? Collection<*>
        return debugPath?.size ?: 0 > 1
    }

    private fun hasGenericStairProbeWindow(): Boolean {
        return hasAscentGenericStairProbeWindow(prefix = null)
            || hasAscentGenericStairProbeWindow(prefix = "prealign")
    }

    private fun hasContinuousGenericStairAscentCandidate(previousPathVersion: Long?): Boolean {
        val pathActive = readBooleanValue(getGraphParameter("spark.stair_path.active"))
            || readBooleanValue(getGraphParameter("spark.stair_path.movement_window_active"))
        val pathVersion = readLongValue(getGraphParameter("spark.stair_path.path_version"))
        // The height falls back from the path to the probe, then to the prealign probe.
        val heightDelta = readDoubleValue(getGraphParameter("spark.stair_path.height_delta"))
            ?: readDoubleValue(getGraphParameter("spark.stair_probe.detected_step_height"))
            ?: readDoubleValue(getGraphParameter("spark.stair_probe.prealign.detected_step_height"))
        // Needs both versions known and different: a first observation with a null previous
        // version never counts as a new path.
        val nextPathVersion = pathVersion != null
            && previousPathVersion != null
            && pathVersion != previousPathVersion
        // A missing height is treated as ascent; a known height must exceed 0.0799 so that flat or
        // descending paths are excluded.
        val pathAscent = pathActive && (heightDelta == null || heightDelta > 0.0799)
        if (nextPathVersion && pathAscent) {
            return true
        }
        if (hasGenericStairProbeWindow()) {
            return true
        }
        return hasImmediateGenericStairProbeWindow()
    }

    private fun hasAscentGenericStairProbeWindow(prefix: String?): Boolean {
        // A null or blank prefix gives plain "spark.stair_probe." names; "prealign" gives
        // "spark.stair_probe.prealign.".
        val namePrefix = prefix?.takeIf { it.isNotBlank() }?.let { "$it." }.orEmpty()
        if (!readBooleanValue(getGraphParameter("spark.stair_probe.${namePrefix}stairs_detected"))) {
            return false
        }
        val stepHeight = readDoubleValue(getGraphParameter("spark.stair_probe.${namePrefix}detected_step_height"))
        // An unknown step height still counts as ascent once stairs are detected; a known one must
        // be positive beyond 1.0E-4.
        return stepHeight == null || stepHeight > 1.0E-4
    }

    private fun hasImmediateGenericStairProbeWindow(): Boolean {
        val entity = animatable.animatable as? LivingEntity ?: return false
        val input = buildStairHoldInputSnapshot(entity)
        val planarVelocity = entity.deltaMovement.let { Vec3(it.x, 0.0, it.z) }
        val planarVelocityMagnitude = Math.sqrt(planarVelocity.lengthSqr()).toFloat()
        // A non-finite velocity magnitude counts as no movement
        val wantsMove = maxOf(input.magnitude, planarVelocityMagnitude.takeIf { it.isFinite() } ?: 0f)
        val moveDir = resolveImmediateVanillaStepUpMoveDir(entity, input, planarVelocity) ?: return false
        // The key covers the tick, the exact position and the move direction, so repeat calls in
        // the same state reuse one detector run.
        val key = ImmediateStairStepUpProbeKey(
            tick = entity.level().gameTime,
            posX = entity.x,
            posY = entity.y,
            posZ = entity.z,
            moveX = moveDir.x,
            moveZ = moveDir.z
        )
        // Only the latest key is cached; any change in tick, position or direction runs the
        // detector again.
        if (key == vanillaStepUpImmediateProbeCacheKey) {
            return vanillaStepUpImmediateProbeCacheResult
        }
        val level = entity.level()
        val detected = StairClimbDetector.detect(
            entity,
            level,
            moveDir,
            0.75,
            0.05,
            0.6,
            debug = false
        )
        val hasWindow = resolveImmediateVanillaStepUpProbeWindow(
            positiveProbe = detected != null,
            wantsMove = wantsMove,
            onGround = entity.onGround(),
            jumpInputHeld = input.jump,
            horizontalDistance = detected?.edgeDistance ?: Double.NaN,
            stepHeight = detected?.stepDeltaY ?: Double.NaN,
            minWantsMove = 0.05f,
            minStepHeight = 0.08,
            approachWindow = 0.6
        )
        vanillaStepUpImmediateProbeCacheKey = key
        vanillaStepUpImmediateProbeCacheResult = hasWindow
        return hasWindow
    }

    private fun resolveImmediateVanillaStepUpMoveDir(
        entity: LivingEntity,
        input: InputSnapshot,
        planarVelocity: Vec3
    ): Vec3? {
        // Input axes take priority; the current planar velocity is used only when the axes give no
        // direction.
        resolvePlanarMoveDirFromAxes(entity, input.forwardAxis, input.leftAxis)?.let { return it }
        // Velocity below 1.0E-4 per tick (squared 1.0E-8) yields no direction, which avoids
        // normalising a near-zero vector.
        return planarVelocity
            .takeIf { it.lengthSqr() > 1.0E-8 }
            ?.normalize()
    }

    private fun hasActivePredictIkTakeover(): Boolean {
        return activePredictIkTakeoverSource() != null
    }

    private fun resolvePredictIkTakeoverAxisMask(
        currentAxisMask: RootMotionAxisMask,
        derivedAxisMask: RootMotionAxisMask,
        predictIkTakeoverActive: Boolean
    ): RootMotionAxisMask {
        return resolvePredictIkTakeoverAxisMaskPolicy(
            currentAxisMask = currentAxisMask,
            derivedAxisMask = derivedAxisMask,
            predictIkTakeoverActive = predictIkTakeoverActive
        )
    }

}
