package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.root_motion.source.PredictIkPathTakeoverSource
import cn.velvatec.animation_graph.data.EntityHeightCommandData
import cn.velvatec.animation_graph.data.FootLockData
import cn.velvatec.animation_graph.data.IkTargetData
import cn.velvatec.animation_graph.data.LocomotionStateData
import cn.velvatec.animation_graph.data.MovementConstraintData
import cn.velvatec.animation_graph.data.PlayRateCommandData
import cn.velvatec.animation_graph.data.SampleTimeCommandData
import cn.velvatec.animation_graph.data.StrideScaleCommandData
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Locale

open class GraphAnimationController {

    private val animController = AnimationPlaybackController()

    private val logger: Logger = LoggerFactory.getLogger(GraphAnimationController::class.java)

    @Volatile
    private var genericStairTakeoverWasActiveLastTick = false

    @Volatile
    private var typedMovementConstraint: MovementConstraintData? = null

    @Volatile
    private var typedEntityHeightOverride: EntityHeightCommandData? = null

    @Volatile
    private var typedLocomotionState: LocomotionStateData? = null

    /**
     * Insertion-ordered maps keyed by normalized side or scope name; these are not volatile,
     * unlike the single-value fields above.
     */
    private val typedFootLocks = linkedMapOf<String, FootLockData>()
    private val typedIkTargets = linkedMapOf<String, IkTargetData>()
    private val typedPlayRates = linkedMapOf<String, PlayRateCommandData>()
    private val typedStrideScales = linkedMapOf<String, StrideScaleCommandData>()
    private val typedSampleTimes = linkedMapOf<String, SampleTimeCommandData>()
    private var predictIkTakeoverSource: PredictIkPathTakeoverSource? = null

    // Accepts a Vec3, a three-element list or array, or a map with "x", "y" and "z" entries.
    private fun readGraphVec3(graph: ParallelGraphInstance, vararg keys: String): Vec3? {
        // Any missing component or non-numeric entry makes the whole vector null rather than
        // defaulting to zero.
        val raw = readGraphRaw(graph, *keys) ?: return null
        return when (raw) {
            is Vec3 -> raw
            is List<*> -> {
                val x = (raw.getOrNull(0) as? Number)?.toDouble() ?: return null
                val y = (raw.getOrNull(1) as? Number)?.toDouble() ?: return null
                val z = (raw.getOrNull(2) as? Number)?.toDouble() ?: return null
                Vec3(x, y, z)
            }
            is Array<*> -> {
                val x = (raw.getOrNull(0) as? Number)?.toDouble() ?: return null
                val y = (raw.getOrNull(1) as? Number)?.toDouble() ?: return null
                val z = (raw.getOrNull(2) as? Number)?.toDouble() ?: return null
                Vec3(x, y, z)
            }
            is Map<*, *> -> {
                val x = (raw["x"] as? Number)?.toDouble() ?: return null
                val y = (raw["y"] as? Number)?.toDouble() ?: return null
                val z = (raw["z"] as? Number)?.toDouble() ?: return null
                Vec3(x, y, z)
            }
            else -> null
        }
    }

    /**
     * Returns the takeover source only while it is still running: finished, marked for removal or
     * terminal sources are treated as absent, so callers see null and fall back to their
     * no-takeover behaviour.
     */
    private fun activePredictIkTakeoverSource(): PredictIkPathTakeoverSource? {
        val source = predictIkTakeoverSource ?: return null
        return source.takeUnless {
            it.isFinished || it.status.markedForRemoval || isPredictIkTakeoverSourceTerminal(it)
        }
    }

    /**
     * A source counts as terminal when its reported remaining distances and time say the stair
     * takeover has completed; task and collector remainders are passed as a small non-zero
     * constant so only the source's own values decide.
     */
    private fun isPredictIkTakeoverSourceTerminal(source: PredictIkPathTakeoverSource): Boolean {
        if (source.isGenericStairReleaseBoundaryActive) {
            // An active release boundary keeps the takeover alive regardless of progress.
            return false
        }
        return shouldEndCompletedGenericStairTakeover(
            effectorId = source.effectorId,
            progress = source.progress,
            planarProgress = source.planarProgress,
            genericStairPlanarRemaining = source.remainingPlanarDistance,
            genericStairTimeRemainingSec = source.remainingTimeSec,
            genericStairVerticalRemaining = source.remainingVerticalDistance,
            taskRemaining = 0.0001,
            collectorRemaining = 0.0001
        )
    }

    private fun isPredictIkTakeoverPublishedStateTerminal(state: PredictIkTakeoverPublishedState): Boolean {
        return shouldEndCompletedGenericStairTakeover(
            effectorId = state.effectorId,
            progress = state.progress,
            planarProgress = state.planarProgress,
            genericStairPlanarRemaining = (state.totalPlanarDistance - state.traveledPlanarDistance).coerceAtLeast(0.0),
            genericStairTimeRemainingSec = state.remainingTimeSec,
            genericStairVerticalRemaining = state.remainingVerticalDistance,
            taskRemaining = 0.0001,
            collectorRemaining = 0.0001
        )
    }

    /**
     * Foot lock and IK target keys are matched after trimming and lowercasing, so " Left" and
     * "left" reach the same entry.
     */
    fun typedFootLock(side: String): FootLockData? =
        typedFootLocks[side.trim().lowercase()]

    fun typedIkTarget(side: String): IkTargetData? =
        typedIkTargets[side.trim().lowercase()]

    fun typedPlayRate(scope: String = "default"): PlayRateCommandData? =
        typedPlayRates[normalizedTypedCommandScope(scope)]

    fun typedStrideScale(scope: String = "default"): StrideScaleCommandData? =
        typedStrideScales[normalizedTypedCommandScope(scope)]

    fun typedSampleTime(scope: String = "default"): SampleTimeCommandData? =
        typedSampleTimes[normalizedTypedCommandScope(scope)]

    fun typedLocomotionState(): LocomotionStateData? = typedLocomotionState

    fun typedEntityHeightOverride(): EntityHeightCommandData? = typedEntityHeightOverride

    fun typedMovementConstraint(): MovementConstraintData? = typedMovementConstraint

    /**
     * A blank or whitespace-only scope maps to "default", the same key used when no scope is
     * given.
     */
    private fun normalizedTypedCommandScope(scope: String): String =
        scope.trim().ifBlank { "default" }

    fun shouldSuppressVanillaStepUp(): Boolean {
        // A typed movement constraint overrides every graph-derived policy below, so none of the
        // stair window or takeover checks run while it is set.
        typedMovementConstraint?.let { return it.suppressVanillaStepUp }
        val fallbackGenericStairWindow = hasGenericStairWindow()
        val activeTakeoverPolicy = activePredictIkTakeoverSource()?.suppressesVanillaStepUp
        val postTakeoverHandoffPolicy = shouldSuppressVanillaStepUpForGenericStairHandoff()
        val graphPolicy = resolvePredictIkVanillaStepUpSuppressionPolicy(
            activeTakeoverPolicy = activeTakeoverPolicy,
            hasLeftGenericStairWindow = hasPredictIkStairWindow("left") || fallbackGenericStairWindow,
            hasRightGenericStairWindow = hasPredictIkStairWindow("right") || fallbackGenericStairWindow,
            hasPostTakeoverHandoffWindow = hasGenericStairProbeWindow() || postTakeoverHandoffPolicy
        )
        // An immediate probe window only counts when no takeover source is active; while one is
        // live, its own policy inside graphPolicy decides.
        return graphPolicy || (activeTakeoverPolicy == null && hasImmediateGenericStairProbeWindow())
    }

    fun shouldOverridePredictIkTakeoverVerticalMotion(): Boolean {
        // False when no takeover source is active.
        return activePredictIkTakeoverSource()?.overridesVerticalMotion == true
    }

    fun shouldUsePredictIkTakeoverCustomSweep(): Boolean {
        typedMovementConstraint?.let { return it.customSweep }
        val source = activePredictIkTakeoverSource()
        // With no active source the helper receives null and decides the default.
        return shouldUsePredictIkTakeoverCustomSweep(source?.usesCustomRootMotionSweep)
    }

    fun shouldBypassRootMotionSweepForGenericStairDescent(deltaY: Double): Boolean {
        // Only a real downward step counts; deltas above -0.0001, including zero, NaN and
        // infinities, never bypass the sweep.
        if (!deltaY.isFinite() || deltaY >= -0.0001) return false
        val source = activePredictIkTakeoverSource() ?: return false
        if (!source.effectorId.equals("stair", ignoreCase = true)) return false
        val livingAnimatable = getAnimatable().getAnimatable() as? LivingEntity
        // The phase lookup receives null when the animatable is not a LivingEntity, and a null
        // phase means no bypass.
        val phase = source.genericStairDescentPhase(livingAnimatable?.position())
            ?: return false
        return phase.inSlopePhase
    }

    fun restoreGenericStairDescentMeshCompensationAfterActualCapsuleDelta(actualDeltaY: Double): Boolean {
        val actualDropY = -actualDeltaY
        // Negating the delta turns a fall into a positive drop, e.g. actualDeltaY -0.25 gives
        // 0.25; drops of 0.000001 or less, and non-finite values, leave the compensation
        // untouched.
        if (!actualDropY.isFinite() || actualDropY <= 0.000001) return false
        val source = activePredictIkTakeoverSource() ?: return false
        if (!source.effectorId.equals("stair", ignoreCase = true)) return false
        val livingAnimatable = getAnimatable().getAnimatable() as? LivingEntity
        val phase = source.genericStairDescentPhase(livingAnimatable?.position())
            ?: return false
        // Mesh compensation is restored only during the slope phase of a stair descent, matching
        // the sweep bypass above.
        if (!phase.inSlopePhase) return false
        val result = animController.restoreActiveMeshCompensationByActualDrop(actualDropY)
        // The trace is built only when diagnostics and info logging are both on, because every
        // field is formatted with String.format.
        if (result.changed && DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
            logger.info(
                "[MeshComp-DescentDropSync] side={} id={} tick={} frame={} phase={} actualDropY={} slopeProgress={} sampledDropY={} beforeOffset={} afterOffset={} beforeTarget={} afterTarget={} appliedRestoreY={}",
                livingAnimatable?.level()?.let { if (it.isClientSide) "CLIENT" else "SERVER" } ?: "UNKNOWN",
                livingAnimatable?.id ?: -1,
                livingAnimatable?.level()?.gameTime ?: -1L,
                animController.getIkSamplingDebugFrameIndex(),
                phase.phase,
                java.lang.String.format(Locale.ROOT, "%.4f", actualDropY),
                java.lang.String.format(Locale.ROOT, "%.4f", phase.slopeProgress),
                java.lang.String.format(Locale.ROOT, "%.4f", phase.sampledDropY),
                java.lang.String.format(Locale.ROOT, "%.4f", result.beforeOffsetY),
                java.lang.String.format(Locale.ROOT, "%.4f", result.afterOffsetY),
                java.lang.String.format(Locale.ROOT, "%.4f", result.beforeTargetOffsetY),
                java.lang.String.format(Locale.ROOT, "%.4f", result.afterTargetOffsetY),
                java.lang.String.format(Locale.ROOT, "%.4f", result.appliedRestoreY)
            )
        }
        // True only when the restore actually moved the mesh offset.
        return result.changed
    }

    fun shouldPauseLocomotionForMeshRecoveryWait(): Boolean {
        val livingAnimatable = getAnimatable().getAnimatable() as? LivingEntity
        val input = buildStairHoldInputSnapshot(livingAnimatable)
        return shouldPauseLocomotionForMeshRecoveryWait(
            repressWaitParam = readBooleanValue(getGraphParameter("spark.mesh_recovery.wait_repress")),
            genericStairHoldLatched = isGenericStairHoldLatched() &&
                !shouldCancelGenericStairInputHoldForMoveOverride(input.forwardAxis, input.leftAxis, 0.2f),
            takeoverWasActiveLastTick = genericStairTakeoverWasActiveLastTick,
            hasLiveGenericStairTakeoverSource = hasLiveGenericStairTakeoverSource(),
            physicalSupportReconnectedDuringMeshRecovery = isGenericStairMeshRecoveryPhysicalVisible(),
            genericStairHoldResumePending = isGenericStairHoldResumeTakeoverPendingCommit(),
            meshRecoveryForwardPushSmoothingActive = isMeshRecoveryForwardPushSmoothingActive()
        )
    }

}
