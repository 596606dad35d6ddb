package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.root_motion.source.PredictIkPathTakeoverSource
import cn.velvatec.animation.root_motion.source.PredictIkStairDescentTakeoverPhase
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import java.util.Locale
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class GraphAnimationController(
    private val animController: AnimationPlaybackController,
) {
    private val logger: Logger = LoggerFactory.getLogger(GraphAnimationController::class.java)

    @Volatile
    private var meshCompRecoveryPausedForInput: Boolean = false

    @Volatile
    private var meshCompRecoveryHoldOffsetY: Double? = null

    @Volatile
    private var genericStairRecoveryLastVisibleGameTime: Long = Long.MIN_VALUE

    @Volatile
    private var genericStairRecoveryLastProgress: Float? = null

    @Volatile
    private var genericStairHoldBoundaryConsumed: Boolean = false

    @Volatile
    private var stairResidualPlanarLockActive: Boolean = false

    @Volatile
    private var stairResidualPlanarLockTicksRemaining: Int = 0

    private var lastMeshCompSampleLogFrame: Long = Long.MIN_VALUE

    private fun resolveGenericStairDescentPhaseForMeshSync(
        activeSource: PredictIkPathTakeoverSource,
        currentPosWorld: Vec3,
    ): PredictIkStairDescentTakeoverPhase {
        return activeSource.genericStairDescentPhase(currentPosWorld)
    }

    private fun resolveGenericStairPathHeightDelta(
        activeSource: PredictIkPathTakeoverSource?,
    ): Double {
        // The stair path's own track points take priority; at least two are needed, and the delta
        // is last.y minus first.y, so a descent gives a negative value.
        activeSource
            ?.takeIf { it.effectorId.equals("stair", ignoreCase = true) }
            ?.trackPointsCopy()
            ?.takeIf { it.size >= 2 }
            ?.let { return it.last().y - it.first().y }

        // The fallback reads the start and end ground points from the graph parameters; if either
        // is missing or the result is not finite, NaN is returned instead of zero.
        val startGround = readVec3Value(getGraphParameter("spark.stair_path.start_ground"))
        val endGround = readVec3Value(getGraphParameter("spark.stair_path.end_ground"))
        val delta = if (startGround != null && endGround != null) endGround.y - startGround.y else Double.NaN
        return delta.takeIf { it.isFinite() } ?: Double.NaN
    }

    private fun consumeGenericStairHoldBoundaryResidualMotion(
        entity: LivingEntity?,
        activeSource: PredictIkPathTakeoverSource?,
        enteringHold: Boolean,
    ) {
        // Runs once per hold entry: it needs enteringHold and returns early if this boundary was
        // already consumed.
        if (!enteringHold || genericStairHoldBoundaryConsumed) {
            return
        }

        val dmBefore = entity?.deltaMovement ?: Vec3.ZERO
        val effector = activeSource?.effectorId
        val pathVersion = activeSource?.pathVersion ?: Long.MIN_VALUE
        val progress = activeSource?.progress
        val traveled = activeSource?.traveledPlanarDistance
        val total = activeSource?.totalPlanarDistance

        // Forward input is released only on a source whose effector id is "stair", ignoring case;
        // other sources keep their input.
        activeSource
            ?.takeIf { it.effectorId.equals("stair", ignoreCase = true) }
            ?.updateGenericStairForwardInput(false)

        // Buffered root-motion translation is dropped before the planar lock starts, so movement
        // accumulated on the path cannot carry the entity past the hold point.
        val rootMotionStateAfter = animController.clearBufferedRootMotionTranslation()
        stairResidualPlanarLockActive = true
        // The residual planar lock lasts 18 ticks from the moment the hold begins.
        stairResidualPlanarLockTicksRemaining = 18

        entity?.let { liveEntity ->
            val dm = liveEntity.deltaMovement
            // Horizontal velocity below 1e-6 per axis is left as it is; anything larger is zeroed
            // while the vertical component is kept, so gravity and stepping still act.
            if (kotlin.math.abs(dm.x) > 1.0e-6 || kotlin.math.abs(dm.z) > 1.0e-6) {
                liveEntity.deltaMovement = Vec3(0.0, dm.y, 0.0)
            }
        }

        val dmAfter = entity?.deltaMovement ?: Vec3.ZERO
        logger.info(
            "[HoldBoundary] side={} id={} tick={} frame={} enteringHold={} effector={} pathVersion={} progress={} traveled={} total={} dmBefore={} dmAfter={} " +
                "clearedPendingRm={} clearedLastRm={} clearedForwardPushPending={} clearedForwardPushQueued={} clearedForwardPushConsumed={} " +
                "lockTicks={} meshVisible={} meshPaused={} meshOffset={} meshTarget={} meshActive={} meshHold={}",
            if (entity == null) "UNKNOWN" else if (entity.level().isClientSide) "CLIENT" else "SERVER",
            entity?.id ?: -1,
            entity?.level()?.gameTime ?: -1L,
            animController.ikSamplingDebugFrameIndex,
            enteringHold,
            effector ?: "null",
            pathVersion,
            formatDebugScalar(progress),
            formatDebugScalar(traveled),
            formatDebugScalar(total),
            formatDebugVec3(dmBefore),
            formatDebugVec3(dmAfter),
            formatDebugVec3(rootMotionStateAfter.pendingDeltaWorld),
            formatDebugVec3(rootMotionStateAfter.lastFrameDeltaWorld),
            formatDebugVec3(rootMotionStateAfter.meshRecoveryForwardPushPendingDeltaWorld),
            formatDebugVec3(rootMotionStateAfter.meshRecoveryForwardPushQueuedTotalWorld),
            formatDebugVec3(rootMotionStateAfter.meshRecoveryForwardPushConsumedTotalWorld),
            stairResidualPlanarLockTicksRemaining,
            isMeshRecoveryVisible(),
            meshCompRecoveryPausedForInput,
            formatDebugScalar(animController.meshCompensationOffsetY),
            formatDebugScalar(animController.meshCompensationTargetOffsetY),
            animController.meshCompensationActive,
            animController.meshCompensationHoldTicks,
        )
        // Set only after the residual motion is cleared and logged, so later calls with
        // enteringHold=true do nothing until the flag is reset elsewhere.
        genericStairHoldBoundaryConsumed = true
    }

    private fun rememberGenericStairRecoveryVisibility(
        visible: Boolean,
        recoveryProgress: Float?,
    ) {
        if (visible) {
            // The time is recorded only on visible frames, so the value stays at the last visible
            // tick and feeds the grace window in shouldKeepGenericStairHoldLatched.
            genericStairRecoveryLastVisibleGameTime = currentPredictIkGameTime()
        }
        recoveryProgress
            ?.takeIf { it.isFinite() }
            ?.let { genericStairRecoveryLastProgress = it.coerceIn(0.0f, 1.0f) }
    }

    private fun shouldKeepGenericStairHoldLatched(
        previousRecoveryPause: Boolean,
        forwardHeld: Boolean,
        resumeGranted: Boolean,
        recoveryProgress: Float?,
        meshRecoveryVisible: Boolean,
    ): Boolean {
        // The latch can only persist when the previous tick was already paused for recovery;
        // forward input or a granted resume always releases it, and that check comes before the
        // visibility checks.
        if (!previousRecoveryPause) {
            return false
        }
        if (forwardHeld || resumeGranted) {
            return false
        }
        if (meshRecoveryVisible) {
            return true
        }

        // A live progress value wins over the remembered one; any finite progress below 1 means
        // recovery is still running and keeps the hold.
        val progress = recoveryProgress ?: genericStairRecoveryLastProgress
        if (progress != null && progress.isFinite() && progress < 1.0f) {
            return true
        }

        // Long.MIN_VALUE means recovery has never been seen as visible, so the grace window cannot
        // apply.
        val lastVisibleTime = genericStairRecoveryLastVisibleGameTime
        if (lastVisibleTime == Long.MIN_VALUE) {
            return false
        }

        val now = currentPredictIkGameTime()
        // Grace window: the hold stays latched for up to 8 game ticks after recovery was last
        // visible. A negative difference, for example after the game time goes backwards, does not
        // count.
        return now - lastVisibleTime in 0L..8L
    }

    private fun maybeLogMeshCompSample(
        entity: LivingEntity?,
        activeSource: PredictIkPathTakeoverSource,
        publishedState: PredictIkTakeoverPublishedState,
        startY: Double,
        sampledY: Double,
        capsuleY: Double?,
        plannedLiftY: Double,
        capsuleLiftY: Double,
        plannedDropY: Double,
        descentPressY: Double,
        descentDesiredDropY: Double,
        descentPressAheadLimitY: Double,
        descentRemainingPlanarDistance: Double,
        descentContactDistance: Double,
        descentPressStartDistance: Double,
        descentEdgeDistance: Double,
        descentContactDelayDistance: Double,
        descentPhase: String? = null,
        descentPhaseProgress: Float? = null,
        descentSlopeProgress: Float? = null,
        descentSampledDropY: Double? = null,
        descentClipped: Boolean = false,
        targetOffsetY: Double,
    ) {
        // Does nothing unless mesh-recovery tracing is enabled and INFO logging is on, so the
        // formatting cost is avoided otherwise.
        if (!DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() || !logger.isInfoEnabled) {
            return
        }
        val currentFrame = animController.ikSamplingDebugFrameIndex
        // Throttles the trace to at most one line every 2 sampling frames; the first sample after
        // start is always logged.
        if (lastMeshCompSampleLogFrame != Long.MIN_VALUE && currentFrame - lastMeshCompSampleLogFrame < 2L) {
            return
        }
        lastMeshCompSampleLogFrame = currentFrame
        val currentOffset = animController.meshCompensationOffsetY
        val targetValue = animController.meshCompensationTargetOffsetY
        // A positive error means the current mesh offset is still below its target.
        val offsetError = targetValue - currentOffset
        logger.info(
            "[MeshComp-Sample] side={} id={} tick={} frame={} pathVersion={} progress={} traveled={} total={} startY={} sampledY={} capsuleY={} plannedLift={} capsuleLift={} plannedDrop={} descentPress={} desiredDrop={} aheadLimit={} descentRemaining={} descentContact={} pressStart={} descentEdge={} contactDelay={} phase={} phaseProgress={} slopeProgress={} sampledDrop={} clipped={} targetOff={} currentOff={} errorOff={}",
            if (entity == null) "UNKNOWN" else if (entity.level().isClientSide) "CLIENT" else "SERVER",
            entity?.id ?: -1,
            entity?.level()?.gameTime ?: -1L,
            currentFrame,
            activeSource.pathVersion,
            "%.4f".format(Locale.ROOT, publishedState.progress),
            "%.4f".format(Locale.ROOT, activeSource.traveledPlanarDistance),
            "%.4f".format(Locale.ROOT, activeSource.totalPlanarDistance),
            "%.4f".format(Locale.ROOT, startY),
            "%.4f".format(Locale.ROOT, sampledY),
            formatDebugScalar(capsuleY),
            "%.4f".format(Locale.ROOT, plannedLiftY),
            "%.4f".format(Locale.ROOT, capsuleLiftY),
            "%.4f".format(Locale.ROOT, plannedDropY),
            "%.4f".format(Locale.ROOT, descentPressY),
            formatDebugScalar(descentDesiredDropY),
            formatDebugScalar(descentPressAheadLimitY),
            formatDebugScalar(descentRemainingPlanarDistance),
            formatDebugScalar(descentContactDistance),
            formatDebugScalar(descentPressStartDistance),
            formatDebugScalar(descentEdgeDistance),
            formatDebugScalar(descentContactDelayDistance),
            descentPhase ?: "none",
            formatDebugScalar(descentPhaseProgress?.toDouble()),
            formatDebugScalar(descentSlopeProgress?.toDouble()),
            formatDebugScalar(descentSampledDropY),
            descentClipped,
            "%.4f".format(Locale.ROOT, targetOffsetY),
            "%.4f".format(Locale.ROOT, currentOffset),
            "%.4f".format(Locale.ROOT, offsetError),
        )
    }

    private fun resolveCurrentGenericStairMeshRecoveryProgress(): Float? {
        // Timeline-based progress is preferred; the offset-based estimate is used only when the
        // timeline gives null.
        resolveGenericStairMeshRecoveryTimelineProgress()?.let { return it }
        return resolveGenericStairMeshRecoveryOffsetProgress()
    }

    private fun resolveGenericStairMeshRecoveryOffsetProgress(): Float? {
        // The offset captured when the hold began is preferred; the controller's restore-start
        // offset is used only when its magnitude is above 1e-6, otherwise null is passed as the
        // start.
        val startOffset = meshCompRecoveryHoldOffsetY
            ?: animController.meshCompensationRestoreStartOffsetY.takeIf { kotlin.math.abs(it) > 1.0e-6 }
        return resolveGenericStairMeshRecoveryProgress(
            startOffset,
            animController.meshCompensationOffsetY,
        )
    }

}
