package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.debug.RootMotionDiagnostics
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.root_motion.source.PredictIkStairDescentTakeoverPhase
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger

// This file shows part of the class GraphAnimationController. It covers logging of root motion graph output,
// the stair body lean and head pitch smoothing, and the rear leg recovery tilt, together with their state.
// Members used here and declared elsewhere in the class:
//   private fun formatDebugScalar(value: Double?): String?
//   private fun formatDebugVec3(value: Vec3?): String?
//   private fun clearMeshRecoveryHoldGravityFallback()
//   private fun isMeshRecoveryVisible(): Boolean
//   private fun writeSharedGraphParameter(name: String, value: Any?)
//   private fun normalizeSideValue(raw: String): String?
//   private fun clearStairFrontFootRecoveryLockState()
//   private fun clearMeshRecoveryBodyPathLatch()
//   private fun clearStairRearRecoveryTargetLatch()
//   private fun resolveCurrentGenericStairMeshRecoveryProgress(): Float?
//   private fun clearGenericStairMeshRecoveryTimeline()
//   val animatable: AnimationAnimatable<*>
//   private fun logStairBodyLeanIfChanged(pitch: Double, headPitch: Double)
//   private class GenericStairStepUpHandoff
class GraphAnimationController(private val animController: AnimationPlaybackController) {
    private val logger: Logger
    @Volatile
    private var meshCompRecoveryForceLockLastSide: String? = null

    // === spark 网格压缩恢复门控 ===
    @Volatile
    private var meshCompRecoveryPausedForInput = false

    @Volatile
    private var meshCompRecoveryPausedForFootSupport = false

    @Volatile
    private var meshCompRecoveryAwaitingFreshPress = false

    @Volatile
    private var meshCompRecoveryReleaseObserved = false

    @Volatile
    private var meshCompRecoveryResumeGranted = false

    @Volatile
    private var meshCompRecoveryFreezeAfterHoldResume = false

    @Volatile
    private var meshCompRecoveryForwardHeldLastTick = false

    @Volatile
    private var meshCompRecoveryForwardHoldStartGameTime: Long = Long.MIN_VALUE

    @Volatile
    private var meshCompRecoveryResumeTrigger: String? = null

    @Volatile
    private var meshCompRecoveryHoldOffsetY: Double? = null

    @Volatile
    private var meshCompRecoveryHoldResumePathVersion: Long = Long.MIN_VALUE

    @Volatile
    private var genericStairMeshRecoveryPoseActive = false

    @Volatile
    private var genericStairRecoveryLastVisibleGameTime: Long = Long.MIN_VALUE

    @Volatile
    private var genericStairRecoveryLastProgress: Float? = null

    @Volatile
    private var stairRearRecoveryLastProgress: Float? = null

    @Volatile
    private var lastGenericStairHoldPoseLogKey: String? = null

    @Volatile
    private var stairRearFootLockLatchedSide: String? = null

    @Volatile
    private var genericStairHoldBoundaryConsumed = false

    @Volatile
    private var stairResidualPlanarLockActive = false

    @Volatile
    private var genericStairTakeoverWasActiveLastTick = false

    @Volatile
    private var genericStairContinuousAscentProbeGraceTicks = 0

    @Volatile
    private var stairResidualPlanarLockTicksRemaining = 0

    @Volatile
    private var genericStairHoldBoundaryBlockedPathVersion: Long = Long.MIN_VALUE

    @Volatile
    private var genericStairHoldBoundaryBlockedPathSignature: Long = Long.MIN_VALUE

    @Volatile
    private var genericStairJumpPresentationBlockedPathVersion: Long = Long.MIN_VALUE

    @Volatile
    private var genericStairJumpPresentationBlockedPathSignature: Long = Long.MIN_VALUE

    private var graphInstance: ParallelGraphInstance? = null

    @Volatile
    private var genericStairStepUpHandoff: GenericStairStepUpHandoff? = null

    @Volatile
    private var meshRecoveryForwardPushAppliedPathVersion: Long = Long.MIN_VALUE

    @Volatile
    private var meshRecoveryForwardPushHorizontalBypassTicksRemaining = 0

    // === 楼梯路径躯干前倾/低头 ===
    @Volatile
    private var stairBodyLeanPitchDeg: Double = 0.0

    @Volatile
    private var stairBodyLeanTargetPitchDeg: Double = 0.0

    @Volatile
    private var stairHeadDescentPitchDeg: Double = 0.0

    @Volatile
    private var stairHeadDescentTargetPitchDeg: Double = 0.0

    @Volatile
    private var stairBodyLeanDescentRecoveryBlend: Float? = null

    @Volatile
    private var genericStairBodyLeanDescending = false

    // === 楼梯接触恢复期后腿倾斜 ===
    @Volatile
    private var stairRearLegRecoveryTiltSide: String? = null

    @Volatile
    private var stairRearLegRecoveryTiltElapsedSec: Double = 0.0

    @Volatile
    private var meshRecoveryFootLockRestoreClampWasActive = false
    private var lastFinishedGenericStairPathVersion: Long = Long.MIN_VALUE
    private var lastFinishedGenericStairPathSignature: Long = Long.MIN_VALUE

    /**
     * Keyed by entity id and never pruned here, so it holds one entry for every entity that has
     * ever logged.
     */
    private val lastRootMotionGraphOutputLogTickByEntity: MutableMap<Int, Long> = HashMap<Int, Long>()

    /**
     * Returns every mesh recovery gate, stair hold and lean field to its idle value.
     * Long.MIN_VALUE marks "no path version or signature recorded", so any real version compares
     * as different.
     */
    private fun resetMeshRecoveryGateState() {
        clearStairFrontFootRecoveryLockState()
        meshCompRecoveryForceLockLastSide = null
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
        genericStairMeshRecoveryPoseActive = false
        clearGenericStairMeshRecoveryTimeline()
        clearMeshRecoveryBodyPathLatch()
        meshRecoveryFootLockRestoreClampWasActive = false
        genericStairHoldBoundaryConsumed = false
        stairResidualPlanarLockActive = false
        genericStairTakeoverWasActiveLastTick = false
        genericStairContinuousAscentProbeGraceTicks = 0
        stairResidualPlanarLockTicksRemaining = 0
        genericStairHoldBoundaryBlockedPathVersion = Long.MIN_VALUE
        genericStairHoldBoundaryBlockedPathSignature = Long.MIN_VALUE
        genericStairJumpPresentationBlockedPathVersion = Long.MIN_VALUE
        genericStairJumpPresentationBlockedPathSignature = Long.MIN_VALUE
        genericStairStepUpHandoff = null
        meshRecoveryForwardPushAppliedPathVersion = Long.MIN_VALUE
        meshRecoveryForwardPushHorizontalBypassTicksRemaining = 0
        genericStairRecoveryLastVisibleGameTime = Long.MIN_VALUE
        genericStairRecoveryLastProgress = null
        clearStairRearRecoveryTargetLatch()
        lastGenericStairHoldPoseLogKey = null
        stairBodyLeanPitchDeg = 0.0
        stairBodyLeanTargetPitchDeg = 0.0
        stairHeadDescentPitchDeg = 0.0
        stairHeadDescentTargetPitchDeg = 0.0
        stairBodyLeanDescentRecoveryBlend = null
        genericStairBodyLeanDescending = false
        // Unlike the plain field resets above, this call also publishes the cleared tilt to the
        // graph.
        clearStairRearLegRecoveryTilt()
        lastFinishedGenericStairPathVersion = Long.MIN_VALUE
        lastFinishedGenericStairPathSignature = Long.MIN_VALUE
    }

    private fun logRootMotionGraphOutput(graphRootMotion: RootMotionData?, clampedGraphRootMotion: RootMotionData?, forcePredictIkTakeover: Boolean) {
        if (!RootMotionDiagnostics.issueTraceEnabled()) {
            return
        }
        val entity = animatable.animatable as? Entity ?: return
        val tick = entity.level().gameTime
        // Logs at most once per entity per game tick, and only on ticks that are multiples of 10,
        // so a trace every half second at 20 ticks per second. The map entry is written only after
        // the signal check passes, so a skipped tick leaves the previous tick recorded.
        if (lastRootMotionGraphOutputLogTickByEntity[entity.id] == tick || tick % 10L != 0L) {
            return
        }

        val raw = graphRootMotion?.translation
        val clamped = clampedGraphRootMotion?.translation
        // Any non-null graph output counts as signal even with zero translation, so the length
        // checks only matter when both inputs are null. In that case only a forced takeover
        // produces a log line.
        val hasSignal = (raw?.lengthSqr() ?: 0.0) > 1.0E-10
                || (clamped?.lengthSqr() ?: 0.0) > 1.0E-10
                || graphRootMotion != null
                || clampedGraphRootMotion != null
                || forcePredictIkTakeover
        if (!hasSignal) {
            return
        }

        lastRootMotionGraphOutputLogTickByEntity[entity.id] = tick
        val config = animController.rootMotionConfig
        val policy = config.runtimePolicy
        logger.info(
            "[RootMotionGraphOut] side={} id={} tick={} graph={} forceTakeover={} raw={} clamped={} rawBlend={} clampedBlend={} enabled={} mode={} axisMask=({},{},{},{}) retention={} applies={} extracts={}",
            if (entity.level().isClientSide) "CLIENT" else "SERVER",
            entity.id,
            tick,
            graphInstance?.definition?.id,
            forcePredictIkTakeover,
            formatDebugVec3(raw),
            formatDebugVec3(clamped),
            formatDebugScalar(graphRootMotion?.blendWeight),
            formatDebugScalar(clampedGraphRootMotion?.blendWeight),
            config.enabled,
            config.rootMotionMode,
            config.axisMask.x,
            config.axisMask.y,
            config.axisMask.z,
            config.axisMask.yaw,
            config.vanillaMovementRetention,
            policy.appliesRootMotion,
            policy.extractsRootMotion,
        )
    }

    /**
     * Computes new body and head pitch targets and publishes them at once. The published pitch
     * only moves toward the targets in advanceStairBodyLean, so the graph sees the old smoothed
     * angle until the next advance.
     */
    private fun updateStairBodyLeanTarget(
        takeoverActive: Boolean,
        recoveryPausedForInput: Boolean,
        meshRecoveryVisible: Boolean,
        recentStairTakeover: Boolean,
        pathHeightDelta: Double,
        descentRecoveryBlend: Float? = null,
    ) {
        // Kotlin binds && tighter than ||, so this reads takeover OR paused OR (recent takeover
        // AND recovery visible). A recent takeover alone does not open the window.
        val leanWindowActive = takeoverActive
                || recoveryPausedForInput
                || recentStairTakeover && meshRecoveryVisible
        // Outside the lean window the descending latch is cleared. A later window therefore starts
        // from ascent until a fresh finite delta below -0.05 arrives.
        val descentLeanActive = if (leanWindowActive) {
            resolveGenericStairBodyLeanDescentState(pathHeightDelta)
        } else {
            genericStairBodyLeanDescending = false
            false
        }
        // Stored even when null so that publishing clears the graph parameter once the slope phase
        // ends.
        stairBodyLeanDescentRecoveryBlend = descentRecoveryBlend
        stairBodyLeanTargetPitchDeg = resolveStairBodyLeanPitchTarget(
            takeoverActive = takeoverActive,
            recoveryPausedForInput = recoveryPausedForInput,
            meshRecoveryVisible = meshRecoveryVisible,
            recentStairTakeover = recentStairTakeover,
            activePitchDeg = -16.0,
            pathHeightDelta = pathHeightDelta,
            ascentPitchDeg = 12.0,
            descentLeanActive = descentLeanActive,
            descentRecoveryBlend = descentRecoveryBlend,
        )
        stairHeadDescentTargetPitchDeg = resolveStairHeadDescentPitchTarget(
            leanWindowActive = leanWindowActive,
            descentLeanActive = descentLeanActive,
            pathHeightDelta = pathHeightDelta,
            headDescentPitchDeg = -18.0,
            descentRecoveryBlend = descentRecoveryBlend,
        )
        publishStairBodyLeanParameters()
    }

    private fun resolveGenericStairBodyLeanDescentState(pathHeightDelta: Double): Boolean {
        // A NaN or infinite delta keeps the previous descending decision instead of resetting it.
        // The flag therefore latches across frames with unusable path data.
        if (pathHeightDelta.isFinite()) {
            // Descent needs a drop of more than 0.05, so small negative noise on flat or ascending
            // paths does not flip to the descent lean.
            genericStairBodyLeanDescending = pathHeightDelta < -0.05
        }
        return genericStairBodyLeanDescending
    }

    /**
     * Both pitches share the same response times, 0.1 s toward ascent and 0.16 s toward descent,
     * so head and body settle together. Publishing runs every call, even when deltaTimeSec is
     * zero.
     */
    private fun advanceStairBodyLean(deltaTimeSec: Double) {
        stairBodyLeanPitchDeg = smoothStairBodyLeanPitch(
            currentPitchDeg = stairBodyLeanPitchDeg,
            targetPitchDeg = stairBodyLeanTargetPitchDeg,
            deltaTimeSec = deltaTimeSec,
            ascentResponseSec = 0.1,
            descentResponseSec = 0.16,
        )
        stairHeadDescentPitchDeg = smoothStairBodyLeanPitch(
            currentPitchDeg = stairHeadDescentPitchDeg,
            targetPitchDeg = stairHeadDescentTargetPitchDeg,
            deltaTimeSec = deltaTimeSec,
            ascentResponseSec = 0.1,
            descentResponseSec = 0.16,
        )
        publishStairBodyLeanParameters()
    }

    private fun publishStairBodyLeanParameters() {
        // Non-finite pitches are published as 0 so a bad smoothing step cannot push NaN into the
        // graph. The stored field keeps its value and can recover on a later step.
        val safePitch = stairBodyLeanPitchDeg.takeIf { it.isFinite() } ?: 0.0
        val safeHeadPitch = stairHeadDescentPitchDeg.takeIf { it.isFinite() } ?: 0.0
        writeSharedGraphParameter("spark.stair_path.body_lean_pitch_deg", safePitch.toFloat())
        // The pitch is also published as an X-only rotation vector, in degrees, for nodes that
        // take a rotation instead of a scalar.
        writeSharedGraphParameter("spark.stair_path.body_lean_rotation", Vec3(safePitch, 0.0, 0.0))
        writeSharedGraphParameter("spark.stair_path.head_descent_pitch_deg", safeHeadPitch.toFloat())
        writeSharedGraphParameter("spark.stair_path.head_descent_rotation", Vec3(safeHeadPitch, 0.0, 0.0))
        writeSharedGraphParameter(
            STAIR_BODY_LEAN_DESCENT_RECOVERY_BLEND_PARAM,
            stairBodyLeanDescentRecoveryBlend,
        )
        logStairBodyLeanIfChanged(safePitch, safeHeadPitch)
    }

    /**
     * Targets and current values are both zeroed, so the lean snaps back instead of easing out,
     * and the zero state is published immediately.
     */
    private fun clearStairBodyLean() {
        stairBodyLeanTargetPitchDeg = 0.0
        stairBodyLeanPitchDeg = 0.0
        stairHeadDescentTargetPitchDeg = 0.0
        stairHeadDescentPitchDeg = 0.0
        stairBodyLeanDescentRecoveryBlend = null
        genericStairBodyLeanDescending = false
        publishStairBodyLeanParameters()
    }

    private fun resolveStairBodyLeanDescentRecoveryBlend(
        descentPhase: PredictIkStairDescentTakeoverPhase?,
    ): Float? {
        // Only the slope part of a descent takeover yields a blend. Any other phase returns null,
        // which clears the blend parameter when published.
        if (descentPhase == null || !descentPhase.inSlopePhase) {
            return null
        }
        // Hands off to the overload that takes the slope progress value.
        return resolveStairBodyLeanDescentRecoveryBlend(descentPhase.slopeProgress)
    }

    /**
     * Does nothing unless a rear foot lock side is latched and normalizes to a valid side. The
     * elapsed timer restarts only when the side changes, so repeated calls on the same side keep
     * the tilt running instead of replaying its entry.
     */
    private fun startStairRearLegRecoveryTilt() {
        val latchedSide = stairRearFootLockLatchedSide ?: return
        val side = normalizeSideValue(latchedSide) ?: return
        val currentSide = stairRearLegRecoveryTiltSide
            ?.let { normalizeSideValue(it) }
        if (currentSide != side) {
            stairRearLegRecoveryTiltElapsedSec = 0.0
            stairRearLegRecoveryTiltSide = side
        }
        publishStairRearLegRecoveryTiltParameters()
    }

    private fun advanceStairRearLegRecoveryTilt(deltaTimeSec: Double) {
        // With no active tilt side this returns before the visibility check, so nothing is
        // republished while idle.
        val side = stairRearLegRecoveryTiltSide?.let(::normalizeSideValue) ?: return
        // The tilt lives only while mesh recovery is visible. Once it is hidden, the side and
        // timer are cleared and zeros are published.
        if (!isMeshRecoveryVisible()) {
            clearStairRearLegRecoveryTilt()
            return
        }
        // Zero, negative or non-finite frame times leave the timer unchanged, so it never runs
        // backward or becomes NaN.
        if (deltaTimeSec.isFinite() && deltaTimeSec > 0.0) {
            stairRearLegRecoveryTiltElapsedSec += deltaTimeSec
        }
        publishStairRearLegRecoveryTiltParameters()
    }

    private fun resolveStairRearLegRecoveryTiltPitchProgress(): Float? {
        // Falls back to the last rear recovery progress when no live progress exists. Non-finite
        // values become null, and others are clamped to 0..1.
        return (resolveCurrentGenericStairMeshRecoveryProgress() ?: stairRearRecoveryLastProgress)
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0.0f, 1.0f)
    }

    private fun resolveStairRearLegRecoveryTiltPitchDeg(progress: Float?): Double {
        // When progress is known, the pitch follows recovery progress, scaled by an exit blend
        // with 0.5 as its second argument. Otherwise it follows elapsed time with no entry pose
        // offset.
        return if (progress != null) {
            val exitBlend = resolveStairRearRecoveryExitBlend(progress, 0.5f)
            resolveStairRearLegRecoveryTiltPitchDegFromProgress(
                targetPitchDeg = -18.0,
                progress = progress,
            ) * exitBlend
        } else {
            resolveStairRearLegRecoveryTiltPitchDeg(
                targetPitchDeg = -18.0,
                elapsedSec = stairRearLegRecoveryTiltElapsedSec,
                entryPoseBlendSeconds = 0.0,
                entryPosePoseProgress = 0.0,
            )
        }
    }

    private fun publishStairRearLegRecoveryPitchParameters(effectivePitchDeg: Double, progress: Float?) {
        writeSharedGraphParameter("spark.stair_path.rear_recovery_leg_pitch_deg", effectivePitchDeg.toFloat())
        // The target and the takeover hold pitch are published as the Double -18.0, while the
        // effective pitch is published as a Float.
        writeSharedGraphParameter("spark.stair_path.rear_recovery_leg_pitch_target_deg", -18.0)
        writeSharedGraphParameter("spark.stair_path.rear_recovery_leg_pitch_elapsed_sec", stairRearLegRecoveryTiltElapsedSec)
        writeSharedGraphParameter("spark.stair_path.rear_recovery_leg_pitch_progress", progress)
        writeSharedGraphParameter("spark.stair_path.rear_takeover_hold_leg_pitch_deg", -18.0)
    }

    private fun clearStairRearLegRecoveryPitchParameters() {
        writeSharedGraphParameter("spark.stair_path.rear_recovery_leg_pitch_deg", 0.0f)
        // The cleared state still publishes the -18 degree target and hold values, so only the
        // effective pitch, elapsed time and progress return to rest.
        writeSharedGraphParameter("spark.stair_path.rear_recovery_leg_pitch_target_deg", -18.0)
        writeSharedGraphParameter("spark.stair_path.rear_recovery_leg_pitch_elapsed_sec", 0.0)
        writeSharedGraphParameter("spark.stair_path.rear_recovery_leg_pitch_progress", null)
        writeSharedGraphParameter("spark.stair_path.rear_takeover_hold_leg_pitch_deg", -18.0)
    }

    private fun publishStairRearLegRecoveryTiltParameters() {
        val side = stairRearLegRecoveryTiltSide?.let(::normalizeSideValue)
        // With no valid side, progress and pitch are never resolved, and both leg rotations come
        // from a null side with zero pitch.
        val pitchProgress = if (side != null) resolveStairRearLegRecoveryTiltPitchProgress() else null
        val pitchDeg = if (side != null) resolveStairRearLegRecoveryTiltPitchDeg(pitchProgress) else 0.0
        val rotations = resolveStairRearLegRecoveryTiltRotations(side, pitchDeg)
        writeSharedGraphParameter("spark.stair_path.rear_leg_tilt_left_rotation", rotations.left)
        writeSharedGraphParameter("spark.stair_path.rear_leg_tilt_right_rotation", rotations.right)
        writeSharedGraphParameter("spark.stair_path.rear_leg_recovery_side", side)
        // The side is written before the pitch set, so null always comes with the cleared pitch
        // parameters.
        if (side == null) {
            clearStairRearLegRecoveryPitchParameters()
        } else {
            publishStairRearLegRecoveryPitchParameters(pitchDeg, pitchProgress)
        }
    }

    /**
     * Resets state first, then publishes, so the graph receives the null side and the zero
     * rotations.
     */
    private fun clearStairRearLegRecoveryTilt() {
        stairRearLegRecoveryTiltSide = null
        stairRearLegRecoveryTiltElapsedSec = 0.0
        publishStairRearLegRecoveryTiltParameters()
    }

    companion object {
        private const val STAIR_BODY_LEAN_DESCENT_RECOVERY_BLEND_PARAM =
            "spark.stair_path.body_lean_descent_recovery_blend"
    }

}
