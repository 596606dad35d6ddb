package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class GraphAnimationController(
    private val animController: AnimationPlaybackController,
) {
    private val logger: Logger = LoggerFactory.getLogger(GraphAnimationController::class.java)
    /**
     * All latch and cache fields are volatile so writes from one thread are visible to readers on
     * another; each field is updated on its own, not as a group.
     */
    @Volatile
    private var stairRearRecoveryLastProgress: Float? = null
    @Volatile
    private var stairRearRecoveryLastSide: String? = null
    @Volatile
    private var stairRearRecoveryLastTarget: Vec3? = null
    @Volatile
    private var stairRearRecoveryArcStart: Vec3? = null
    @Volatile
    private var stairRearRecoveryArcEnd: Vec3? = null
    @Volatile
    private var stairRearRecoveryArcSide: String? = null
    @Volatile
    private var meshCompRecoveryLatchedVisualFoot: String? = null
    @Volatile
    private var meshCompRecoveryLatchedFrontEffectorId: String? = null
    @Volatile
    private var meshCompRecoveryLatchedRearEffectorId: String? = null
    @Volatile
    private var stairRearFootLockLatchedSide: String? = null
    @Volatile
    private var stairRearFootLockLatchedTarget: Vec3? = null
    /**
     * Long.MIN_VALUE means no suppression deadline is set.
     */
    @Volatile
    private var genericStairPostDescentLockSuppressionUntilGameTime: Long = Long.MIN_VALUE
    @Volatile
    private var genericStairPostDescentRecoveryLocksSuppressed: Boolean = false

    private fun resolveStairRearFootLockTargetFromBone(side: String?): Vec3? {
        val rootFootGlobal = resolveStairFrontFootSnapshot(side)
        return resolveStairRearFootLockBoneWorldTarget(rootFootGlobal)
    }

    private fun resolveStairRearFootLockState(
        takeoverActive: Boolean,
        holdActive: Boolean,
        recoveryPausedForInput: Boolean,
        meshRecoveryVisible: Boolean,
        takeoverProgress: Float?,
        remainingTakeoverTime: Float?,
        descentFrontLockReady: Boolean,
        descentSlopeActive: Boolean,
        postDescentLockSuppressed: Boolean,
        currentFrontFoot: String?,
        assignedRearFoot: String?,
        bodyPathState: Map<String, Any?>?,
    ): StairRearFootLockState? {
        val active = resolveStairRearFootLockActive(
            takeoverActive = takeoverActive,
            holdActive = holdActive,
            recoveryPausedForInput = recoveryPausedForInput,
            meshRecoveryVisible = meshRecoveryVisible,
            takeoverProgress = takeoverProgress,
            remainingTakeoverTime = remainingTakeoverTime,
            descentFrontLockReady = descentFrontLockReady,
            descentSlopeActive = descentSlopeActive,
            postDescentLockSuppressed = postDescentLockSuppressed,
        )
        // When inactive the latch survives while the descent slope is active, so a brief drop out
        // of the active state on a slope keeps the captured target.
        if (!active) {
            if (!descentSlopeActive) {
                clearStairRearFootLockLatch()
            }
            return null
        }
        // A lock is only reported once something has latched a side; being active alone never
        // creates a latch here.
        val latchedSide =
            stairRearFootLockLatchedSide
                ?: return null
        val side =
            assignedRearFoot
                ?: resolveStairRearFootLockSideForCurrentFront(latchedSide, currentFrontFoot)
                ?: return null
        val projectionTarget = resolveStairRearFootLockTargetFromBone(side)
        val pathRearTarget =
            resolveStairRearFootLockTargetFromDescentPath(
                descentPathPoints = readPathValue(bodyPathState?.get("path")),
                currentRearFootWorld = projectionTarget,
            )
        // The rear foot changed from the latched side, so the latch is recaptured for the new
        // side, preferring the path target; with neither target the latch is dropped rather than
        // kept for the wrong foot.
        if (side != latchedSide) {
            val recaptureTarget = pathRearTarget ?: projectionTarget
            if (recaptureTarget == null) {
                clearStairRearFootLockLatch()
                return null
            }
            stairRearFootLockLatchedSide = side
            stairRearFootLockLatchedTarget = recaptureTarget
            if (DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
                logger.info(
                    "[RearFootLockRecapture] side={} previousSide={} currentFrontFoot={} target={} tick={} frame={}",
                    side,
                    latchedSide,
                    currentFrontFoot ?: "null",
                    recaptureTarget,
                    currentPredictIkGameTime(),
                    this.animController.ikSamplingDebugFrameIndex,
                )
            }
        }
        // A target from the descent path always replaces the latched one, even with no side
        // change, so the lock follows a moving path; a bone-only projection never overrides an
        // existing latch.
        if (pathRearTarget != null && stairRearFootLockLatchedTarget != pathRearTarget) {
            stairRearFootLockLatchedTarget = pathRearTarget
        }
        val latchedTarget =
            stairRearFootLockLatchedTarget
                ?: return null
        return StairRearFootLockState(
            side = side,
            target = latchedTarget,
        )
    }

    private fun clearStairRearFootLockLatch() {
        stairRearFootLockLatchedSide = null
        stairRearFootLockLatchedTarget = null
    }

    private fun resolveStairRearFootLockAlpha(
        takeoverActive: Boolean,
        holdActive: Boolean,
        recoveryPausedForInput: Boolean,
        meshRecoveryVisible: Boolean,
        takeoverProgress: Float?,
        remainingTakeoverTime: Float?,
        descentFrontLockReady: Boolean,
        descentSlopeActive: Boolean,
        postDescentLockSuppressed: Boolean = false,
    ): Float? {
        return if (resolveStairRearFootLockActive(
                takeoverActive = takeoverActive,
                holdActive = holdActive,
                recoveryPausedForInput = recoveryPausedForInput,
                meshRecoveryVisible = meshRecoveryVisible,
                takeoverProgress = takeoverProgress,
                remainingTakeoverTime = remainingTakeoverTime,
                descentFrontLockReady = descentFrontLockReady,
                descentSlopeActive = descentSlopeActive,
                postDescentLockSuppressed = postDescentLockSuppressed,
            )
        ) {
            // The rear lock has no blend: full weight while active, null otherwise.
            1f
        } else {
            null
        }
    }

    private fun captureStairRearFootLockAtTakeoverStart(candidate: PredictIkTakeoverCandidate) {
        // Only the stair takeover captures a rear lock; a new stair takeover also lifts any
        // post-descent suppression left from the previous one.
        if (!candidate.effectorId.equals("stair", ignoreCase = true)) return
        genericStairPostDescentLockSuppressionUntilGameTime = Long.MIN_VALUE
        genericStairPostDescentRecoveryLocksSuppressed = false
        // Front foot priority: assignment parameter, plain parameter, latched mesh-recovery front
        // id, latched visual foot, then visual foot parameter. The first non-null after side
        // normalization wins.
        val recoveryFrontFoot =
            normalizeSideValue(readStringValue(getGraphParameter("spark.stair_path.assignment.front_effector_id")))
                ?: normalizeSideValue(readStringValue(getGraphParameter("spark.stair_path.front_effector_id")))
                ?: meshCompRecoveryLatchedFrontEffectorId
                ?: meshCompRecoveryLatchedVisualFoot
                ?: normalizeSideValue(readStringValue(getGraphParameter("spark.stair_path.visual_foot")))
        // The rear foot may stay null here; captureStairRearFootLock then takes the side opposite
        // the front foot.
        val recoveryRearFoot =
            normalizeSideValue(readStringValue(getGraphParameter("spark.stair_path.assignment.rear_effector_id")))
                ?: normalizeSideValue(readStringValue(getGraphParameter("spark.stair_path.rear_effector_id")))
                ?: meshCompRecoveryLatchedRearEffectorId
        captureStairRearFootLock(
            frontFoot = recoveryFrontFoot,
            rearFoot = recoveryRearFoot,
            pathVersion = candidate.pathVersion,
            source = "takeover_start",
            descentPathPoints = candidate.trackPoints,
        )
    }

    private fun ensureStairRearFootLockCapturedDuringTakeover(
        takeoverActive: Boolean,
        holdActive: Boolean,
        recoveryPausedForInput: Boolean,
        takeoverProgress: Float?,
        remainingTakeoverTime: Float?,
        currentVisualFoot: String?,
        assignedRearFoot: String?,
        descentSlopeActive: Boolean = false,
        postDescentLockSuppressed: Boolean = false,
        bodyPathState: Map<String, Any?>?,
    ) {
        if (!resolveStairRearFootLockActive(
                takeoverActive = takeoverActive,
                holdActive = holdActive,
                recoveryPausedForInput = recoveryPausedForInput,
                meshRecoveryVisible = false,
                takeoverProgress = takeoverProgress,
                remainingTakeoverTime = remainingTakeoverTime,
                descentSlopeActive = descentSlopeActive,
                postDescentLockSuppressed = postDescentLockSuppressed,
            )
        ) {
            return
        }
        // Retry only while the retry rule allows it, which among other things depends on whether a
        // target is already latched, so an existing latch is not recaptured every tick.
        if (
            !shouldRetryStairRearFootLockCapture(
                takeoverActive = takeoverActive,
                holdActive = holdActive,
                rearFootLockLatched = stairRearFootLockLatchedTarget != null,
                postDescentLockSuppressed = postDescentLockSuppressed,
            )
        ) {
            return
        }
        val capturedFrontFoot =
            currentVisualFoot
                ?: meshCompRecoveryLatchedVisualFoot
                ?: normalizeSideValue(readStringValue(getGraphParameter("spark.stair_path.visual_foot")))
        val latchedPathVersion = readLongValue(bodyPathState?.get("path_version"))
        val descentPathPoints = readPathValue(bodyPathState?.get("path"))
        // The source string only labels the trace log; a hold without an active takeover is logged
        // as a hold retry.
        val captureSource = if (holdActive && !takeoverActive) "hold_retry" else "takeover_retry"
        captureStairRearFootLock(
            frontFoot = capturedFrontFoot,
            rearFoot = assignedRearFoot,
            pathVersion = latchedPathVersion,
            source = captureSource,
            descentPathPoints = descentPathPoints.mapNotNull(::readStairPathPointWorld),
        )
    }

    private fun captureStairRearFootLock(
        frontFoot: String?,
        rearFoot: String? = null,
        pathVersion: Long?,
        source: String,
        descentPathPoints: List<Vec3> = emptyList(),
    ) {
        // Nothing is latched without a recognizable front foot, nor when no rear side and no
        // opposite of the front side can be resolved.
        val capturedFrontFoot =
            normalizeSideValue(frontFoot)
                ?: return
        val capturedRearFoot =
            normalizeSideValue(rearFoot)
                ?: oppositeStairForcedFootSide(capturedFrontFoot)
                ?: return
        val projectionTarget = resolveStairRearFootLockTargetFromBone(capturedRearFoot)
        // The path-derived target wins over the bone projection; capture is skipped if both are
        // null, leaving any earlier latch untouched.
        val capturedTarget =
            resolveStairRearFootLockTargetFromDescentPathPoints(
                descentPathPoints = descentPathPoints,
                currentRearFootWorld = projectionTarget,
            ) ?: projectionTarget
                ?: return
        stairRearFootLockLatchedSide = capturedRearFoot
        stairRearFootLockLatchedTarget = capturedTarget
        if (DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
            logger.info(
                "[RearFootLockCapture] source={} side={} pathVersion={} target={} frontFoot={} tick={} frame={}",
                source,
                capturedRearFoot,
                pathVersion ?: Long.MIN_VALUE,
                capturedTarget,
                capturedFrontFoot,
                currentPredictIkGameTime(),
                this.animController.ikSamplingDebugFrameIndex,
            )
        }
    }

    private fun resolveStairForcedFootLockTargetForSide(
        side: String?,
        rearLockFoot: String?,
        rearLockTarget: Vec3?,
        frontLockFoot: String?,
        frontLockActive: Boolean,
        frontLockTarget: Vec3?,
    ): Vec3? {
        val normalizedSide = normalizeStairForcedFootSide(side) ?: return null
        // An active front lock takes precedence over the rear lock when both name the same side.
        if (frontLockActive && normalizeStairForcedFootSide(frontLockFoot) == normalizedSide) {
            return frontLockTarget
        }
        if (normalizeStairForcedFootSide(rearLockFoot) == normalizedSide) {
            return rearLockTarget
        }
        return null
    }

    private fun resolveStairRearLegRecoveryTarget(
        rearRecoverySide: String?,
        meshRecoveryPhaseActive: Boolean,
        recoveryProgress: Float?,
        takeoverDescentSlopeActive: Boolean = false,
        bodyPathState: Map<String, Any?>?,
    ): Vec3? {
        if (!meshRecoveryPhaseActive) return null
        val side =
            normalizeStairForcedFootSide(rearRecoverySide)
                ?: return null
        // Falls back to the path latched for mesh recovery when the body path state has no points.
        val descentPathPoints =
            readPathValue(bodyPathState?.get("path"))
                .ifEmpty { meshRecoveryLatchedPathOrEmpty() }
        // Non-finite progress yields null, which disables path sampling and arc interpolation
        // below; finite progress is clamped to 0..1.
        val progress =
            recoveryProgress
                ?.takeIf { it.isFinite() }
                ?.coerceIn(0f, 1f)
        val pathSample =
            progress?.let { p ->
                if (takeoverDescentSlopeActive) {
                    sampleStairDescentSlopePathPointWorld(descentPathPoints, p)
                } else {
                    sampleStairPathPointWorld(descentPathPoints, p)
                }
            }
        val targetFoot = side
        val direct =
            if (takeoverDescentSlopeActive) {
                val latchedFallbackTarget: Vec3? =
                    run {
                        stairRearFootLockLatchedTarget?.let { latchedTarget ->
                            val alwaysSafeTarget =
                                latchedTarget
                                    .takeIf { stairRearFootLockLatchedSide == targetFoot }
                                    ?.takeIf(::isFiniteVec3)
                            if (alwaysSafeTarget != null) {
                                return@run alwaysSafeTarget
                            }
                        }
                        stairRearRecoveryLastTarget
                            ?.takeIf { stairRearRecoveryLastSide == targetFoot }
                            ?.takeIf(::isFiniteVec3)
                            ?: resolveStairRearFootLockTargetFromBone(targetFoot)?.takeIf(::isFiniteVec3)
                    }
                latchedFallbackTarget
                    ?.also {
                        stairRearRecoveryLastSide = targetFoot
                        stairRearRecoveryLastTarget = it
                        if (progress != null) {
                            stairRearRecoveryLastProgress = progress
                        }
                    }
            } else {
                null
            }
        if (direct != null) {
            return direct
        }
        val currentRearFootWorld =
            resolveStairRearFootLockTargetFromBone(targetFoot)
        val resolved =
            if (pathSample != null && currentRearFootWorld != null && progress != null) {
                resolveStairRearLegRecoveryArcTarget(
                    side = targetFoot,
                    currentRearFootWorld = currentRearFootWorld,
                    pathSample = pathSample,
                    progress = progress,
                )
            } else {
                stairRearRecoveryLastTarget
                    ?.takeIf { stairRearRecoveryLastSide == targetFoot }
            }
        // Only finite targets are remembered; a non-finite result returns null and keeps the
        // previous cached target.
        return resolved
            ?.takeIf(::isFiniteVec3)
            ?.also {
                stairRearRecoveryLastSide = targetFoot
                stairRearRecoveryLastTarget = it
                if (progress != null) {
                    stairRearRecoveryLastProgress = progress
                }
            }
    }

    private fun resolveStairRearLegRecoveryArcTarget(
        side: String,
        currentRearFootWorld: Vec3,
        pathSample: Vec3,
        progress: Float,
    ): Vec3 {
        // Clamped again so values outside 0..1 from any caller cannot overshoot the arc.
        val progressNorm = progress.coerceIn(0f, 1f)
        var recreateArc = stairRearRecoveryArcSide != side || stairRearRecoveryArcStart == null ||
            stairRearRecoveryArcEnd == null
        // Progress at or near zero restarts the arc from the current foot position, so a new
        // recovery never reuses the start point of an earlier one.
        if (progressNorm <= 0.0001f) {
            recreateArc = true
        }
        if (recreateArc) {
            stairRearRecoveryArcSide = side
            stairRearRecoveryArcStart = currentRearFootWorld
            // The arc end keeps the foot's own x and z and takes only the height of the path
            // sample, so the recovery moves the foot vertically while sin() adds the lift.
            stairRearRecoveryArcEnd =
                Vec3(
                    currentRearFootWorld.x,
                    pathSample.y,
                    currentRearFootWorld.z,
                )
        } else if (
            stairRearRecoveryArcEnd?.let { kotlin.math.abs(pathSample.y - it.y) > 0.0001 } == true
        ) {
            stairRearRecoveryArcEnd =
                Vec3(
                    stairRearRecoveryArcEnd!!.x,
                    pathSample.y,
                    stairRearRecoveryArcEnd!!.z,
                )
        }
        val start = stairRearRecoveryArcStart ?: currentRearFootWorld
        val end =
            stairRearRecoveryArcEnd
                ?: Vec3(currentRearFootWorld.x, pathSample.y, currentRearFootWorld.z)
        val lift = resolveStairRearLegRecoveryArcLiftHeight(start, end)
        val t = progressNorm.toDouble()
        // Vertical interpolation plus a sine bump that is zero at both ends and peaks at t=0.5, so
        // the foot lifts clear mid-swing and lands exactly on end. With start.y=64, end.y=63.5,
        // lift=0.505 the peak at t=0.5 is 63.75+0.505=64.255.
        val arcY = start.y + (end.y - start.y) * t + kotlin.math.sin(Math.PI * t) * lift
        return Vec3(
            start.x + (end.x - start.x) * t,
            arcY,
            start.z + (end.z - start.z) * t,
        )
    }

    private fun resolveStairRearLegRecoveryArcLiftHeight(start: Vec3, end: Vec3): Double {
        // A non-finite span falls back to the minimum lift.
        val verticalSpan = kotlin.math.abs(end.y - start.y).takeIf { it.isFinite() } ?: 0.0
        // Lift grows with the step height but stays within 0.12..0.45. A flat span gives 0.18; a
        // 0.5 block drop gives 0.18+0.325=0.505, clamped to 0.45; a span above about 0.415 always
        // hits the cap.
        return (0.18 + (verticalSpan * 0.65)).coerceIn(0.12, 0.45)
    }

}
