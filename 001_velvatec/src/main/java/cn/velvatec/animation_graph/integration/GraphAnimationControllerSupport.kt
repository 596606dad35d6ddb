package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.ik.runtime.IkEnvironmentSnapshot
import cn.velvatec.animation.ik.runtime.IkFootHitInfo
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.debug.ParameterResolver
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.GraphExecutionPhase
import cn.velvatec.animation_graph.execution.GraphWorldQueryService
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.execution.scheduler.GraphTaskExecutor
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.entity.EntityHeightOverride
import cn.velvatec.gas.ability.AbilityHost
import cn.velvatec.gas.event.AbilityEvent
import cn.velvatec.gas.tag.GameplayTag
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.runBlocking
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger

// ========== Body facing and leg direction lag (graph parameters set from the graph metadata) ==========

/**
 * Vanilla body rotation is held off when something else owns the body yaw: an external rotation
 * owner, root motion that owns yaw, or a body facing mode other than "game" (vanilla facing).
 */
internal fun shouldSuppressVanillaBodyRotation(
    bodyFacingMode: Any?,
    rootMotionOwnsYaw: Boolean,
    externalRotationOwner: Boolean,
): Boolean {
    // An owner of the yaw wins regardless of the facing mode.
    if (externalRotationOwner || rootMotionOwnsYaw) return true
    // A null or blank mode keeps vanilla rotation. The match ignores case and surrounding spaces,
    // so " Game " counts as "game".
    val mode = bodyFacingMode?.toString()?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return false
    return mode != "game"
}

/** The largest body-to-view yaw offset in degrees, or null when the value is not a finite number >= 0. */
internal fun resolveGameBodyMaxYawOffset(raw: Any?): Float? {
    // Numbers and numeric strings are accepted: "45" → 45f, while -1, "NaN" and true → null.
    val value = when (raw) {
        is Number -> raw.toFloat()
        is String -> raw.trim().toFloatOrNull()
        else -> null
    } ?: return null
    return value.takeIf { it.isFinite() && it >= 0f }
}

/**
 * Leg direction lag from the graph parameters "spark.locomotion.leg_direction_lag_enabled",
 * "..._group" and "..._percent" (follow ratio = percent / 100, clamped to 0..1). Defaults: off,
 * group "hip", 50%.
 */
internal fun resolveGraphLegDirectionLagConfig(graphParameters: Map<String, Any?>): GraphLegDirectionLagConfig {
    // Accepts a Boolean, a nonzero number, exactly "true"/"false" (case-sensitive), or a numeric
    // string: "1" → on, "TRUE" → off. Anything else is off.
    val enabled = when (val raw = graphParameters["spark.locomotion.leg_direction_lag_enabled"]) {
        is Boolean -> raw
        is Number -> raw.toDouble() != 0.0
        is String -> raw.trim().toBooleanStrictOrNull() ?: (raw.trim().toDoubleOrNull()?.let { it != 0.0 } ?: false)
        else -> false
    }
    val group = graphParameters["spark.locomotion.leg_direction_lag_group"]?.toString()?.trim()
        ?.takeIf { it.isNotEmpty() } ?: "hip"
    val percent = when (val raw = graphParameters["spark.locomotion.leg_direction_lag_percent"]) {
        is Number -> raw.toFloat()
        is String -> raw.trim().toFloatOrNull()
        else -> null
    }?.takeIf { it.isFinite() } ?: 50f
    return GraphLegDirectionLagConfig(
        enabled = enabled,
        boneGroup = group,
        followRatio = (percent / 100f).coerceIn(0f, 1f),
    )
}

// ========== Predict-IK pre-start alignment ==========

/** Fixed thresholds of the predict-IK step pre-alignment. */
internal object PredictIkParams {
    /** Squared horizontal length a step surface normal needs to give a forward axis. */
    const val STEP_PREALIGN_NORMAL_HORIZONTAL_MIN: Double = 0.25

    /** Smallest rise of a step target above the entity that is aligned to. */
    const val STEP_PREALIGN_GROUND_DELTA_MIN: Double = 0.08
}

/** What the root-motion scale is worked out from: the distance to cover before the next step lands. */
internal data class PredictIkPreStartRootMotionScaleInput(
    val rawRemainingDistance: Double,
    val predictedSimSpeed: Double,
    val nextStepDeltaSec: Double,
    val rootMotionScaleMin: Float,
    val rootMotionScaleMax: Float,
    val rootMotionScaleDeadZone: Float,
    val phaseMinSpeed: Double,
)

/**
 * Null fields mark the early exits named in reason. desiredArrivalTimeSec is the landing time;
 * resolvedArrivalTimeSec is distance over the scaled speed.
 */
internal data class PredictIkPreStartRootMotionScaleResult(
    val rootMotionScale: Float,
    val desiredArrivalTimeSec: Double?,
    val resolvedArrivalTimeSec: Double?,
    val requiredSpeed: Double?,
    val reason: String,
)

/**
 * Scales root motion so the entity covers [PredictIkPreStartRootMotionScaleInput.rawRemainingDistance]
 * in the time until the next step lands: scale = required speed / predicted speed, clamped to the
 * bounds, and 1 inside the dead zone. Too slow an approach (below the phase minimum speed) or no
 * landing time keeps the scale at 1.
 */
internal fun computePredictIkPreStartRootMotionScale(
    input: PredictIkPreStartRootMotionScaleInput,
): PredictIkPreStartRootMotionScaleResult {
    /**
     * A NaN, infinite or negative distance counts as 0.
     */
    val distance = input.rawRemainingDistance.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
    val speed = input.predictedSimSpeed
    val landing = input.nextStepDeltaSec
    /**
     * Bounds given in either order are put in order.
     */
    val minScale = minOf(input.rootMotionScaleMin, input.rootMotionScaleMax)
    val maxScale = maxOf(input.rootMotionScaleMin, input.rootMotionScaleMax)
    /**
     * A landing within 0.1 ms leaves no time to divide by.
     */
    if (!landing.isFinite() || landing <= 1.0e-4) {
        return PredictIkPreStartRootMotionScaleResult(1f, null, null, null, "predict_ik_prealign_no_landing_time")
    }
    /**
     * The 1e-6 floor guards the division even when phaseMinSpeed is 0 or negative.
     */
    if (!speed.isFinite() || speed < input.phaseMinSpeed || speed <= 1.0e-6) {
        return PredictIkPreStartRootMotionScaleResult(1f, landing, null, null, "predict_ik_prealign_speed_below_min")
    }
    val requiredSpeed = distance / landing
    /**
     * e.g. distance 2, landing 0.5 s → required speed 4; predicted speed 5 → raw scale 0.8.
     */
    val rawScale = (requiredSpeed / speed).toFloat()
    val (scale, reason) = when {
        // The dead zone is checked first, so inside it the bounds do not apply; a negative dead
        // zone acts as 0. With dead zone 0.05, raw 0.97 → 1.
        abs(rawScale - 1f) <= input.rootMotionScaleDeadZone.coerceAtLeast(0f) -> 1f to "predict_ik_prealign_dead_zone"
        rawScale < minScale -> minScale to "predict_ik_prealign_scale_clamped_min"
        rawScale > maxScale -> maxScale to "predict_ik_prealign_scale_clamped_max"
        else -> rawScale to "predict_ik_prealign_scaled"
    }
    val resolvedSpeed = speed * scale
    /**
     * With scale 0.8 and speed 5, arrival is 2 / 4 = 0.5 s, matching the landing. A clamped scale
     * makes arrival differ from the landing. A scale of 0 or less gives null.
     */
    val resolvedArrival = if (resolvedSpeed > 1.0e-6) distance / resolvedSpeed else null
    return PredictIkPreStartRootMotionScaleResult(scale, landing, resolvedArrival, requiredSpeed, reason)
}

/** Marker timing of both feet, for choosing which landing the approach is locked to. */
internal data class PredictIkPreStartRootMotionLockInput(
    val rawRemainingDistance: Double,
    val stableSpeed: Double,
    val leftMarkerNextStepSec: Float?,
    val rightMarkerNextStepSec: Float?,
    val cycleDurationSec: Float,
    val rootMotionScaleMin: Float,
    val rootMotionScaleMax: Float,
    val rootMotionScaleDeadZone: Float,
    val phaseMinSpeed: Double,
    val currentLockFoot: String? = null,
    val leftRightSwitchHysteresisSec: Double = 0.0,
    val maxCycleOffset: Int = 0,
)

/**
 * Null fields and offset 0 mean no lock was found; reason says why.
 */
internal data class PredictIkPreStartRootMotionLockResult(
    val chosenFoot: String?,
    val chosenLandingTimeSec: Double?,
    val arrivalErrorSec: Double?,
    val rootMotionScale: Double?,
    val requiredSpeed: Double?,
    val cycleOffset: Int,
    val reason: String,
)

/**
 * Picks the foot landing (each foot's next landing, or that landing plus up to
 * [PredictIkPreStartRootMotionLockInput.maxCycleOffset] whole cycles) that the scaled approach
 * reaches with the smallest arrival error. The foot already locked is kept unless the other foot
 * is better by more than the switch hysteresis.
 */
internal fun computePredictIkPreStartRootMotionLock(
    input: PredictIkPreStartRootMotionLockInput,
): PredictIkPreStartRootMotionLockResult {
    /**
     * A NaN speed fails the isFinite check.
     */
    if (!input.stableSpeed.isFinite() || input.stableSpeed < input.phaseMinSpeed) {
        return PredictIkPreStartRootMotionLockResult(null, null, null, null, null, 0, "predict_ik_prealign_speed_below_min")
    }
    data class Candidate(
        val foot: String,
        val landing: Double,
        val offset: Int,
        val scale: PredictIkPreStartRootMotionScaleResult,
        val error: Double,
    )
    /**
     * A cycle of 0.1 ms or less, or a non-finite one, allows only offset 0.
     */
    val cycle = input.cycleDurationSec.toDouble().takeIf { it.isFinite() && it > 1.0e-4 }
    val maxOffset = if (cycle != null) input.maxCycleOffset.coerceAtLeast(0) else 0
    val candidates = ArrayList<Candidate>()
    for ((foot, next) in listOf("left" to input.leftMarkerNextStepSec, "right" to input.rightMarkerNextStepSec)) {
        // A foot without a usable next-marker time adds no candidates.
        val base = next?.toDouble()?.takeIf { it.isFinite() && it > 1.0e-4 } ?: continue
        for (offset in 0..maxOffset) {
            // e.g. base 0.3 s, cycle 1.0 s, max offset 2 → landings at 0.3, 1.3 and 2.3 s.
            val landing = base + offset * (cycle ?: 0.0)
            val scale = computePredictIkPreStartRootMotionScale(
                PredictIkPreStartRootMotionScaleInput(
                    rawRemainingDistance = input.rawRemainingDistance,
                    predictedSimSpeed = input.stableSpeed,
                    nextStepDeltaSec = landing,
                    rootMotionScaleMin = input.rootMotionScaleMin,
                    rootMotionScaleMax = input.rootMotionScaleMax,
                    rootMotionScaleDeadZone = input.rootMotionScaleDeadZone,
                    phaseMinSpeed = input.phaseMinSpeed,
                )
            )
            // Candidates whose scaled speed yields no arrival time are dropped.
            val arrival = scale.resolvedArrivalTimeSec ?: continue
            // A positive error means arriving after the landing.
            candidates += Candidate(foot, landing, offset, scale, arrival - landing)
        }
    }
    if (candidates.isEmpty()) {
        return PredictIkPreStartRootMotionLockResult(null, null, null, null, null, 0, "predict_ik_prealign_no_marker")
    }
    /**
     * On equal errors the first candidate wins: left before right, lower offsets first.
     */
    var best = candidates.minBy { abs(it.error) }
    /**
     * The current foot is matched trimmed and lowercase against "left"/"right". An unknown name
     * has no candidates, so the best stands.
     */
    val current = input.currentLockFoot?.trim()?.lowercase()
    if (current != null && best.foot != current) {
        val bestOfCurrent = candidates.filter { it.foot == current }.minByOrNull { abs(it.error) }
        // e.g. hysteresis 0.05 s: current foot's error 0.12, other foot's 0.09 → difference 0.03,
        // so the current foot is kept.
        if (bestOfCurrent != null && abs(bestOfCurrent.error) - abs(best.error) <= input.leftRightSwitchHysteresisSec) {
            best = bestOfCurrent
        }
    }
    return PredictIkPreStartRootMotionLockResult(
        chosenFoot = best.foot,
        chosenLandingTimeSec = best.landing,
        arrivalErrorSec = best.error,
        rootMotionScale = best.scale.rootMotionScale.toDouble(),
        requiredSpeed = best.scale.requiredSpeed,
        cycleOffset = best.offset,
        reason = "predict_ik_prealign_locked",
    )
}

/**
 * A lock moves to a new candidate when the current one misses its landing by more than
 * [maxArrivalErrorSec] and the candidate does better; on the same foot, also when the landing moved
 * by more than [landingUpdateThresholdSec] and the candidate is no worse.
 */
internal fun shouldRefreshPredictIkPreStartRootMotionLock(
    currentLockFoot: String,
    currentRemainingLandingTimeSec: Double,
    currentArrivalErrorSec: Double,
    candidateLockFoot: String,
    candidateRemainingLandingTimeSec: Double,
    candidateArrivalErrorSec: Double?,
    maxArrivalErrorSec: Double,
    landingUpdateThresholdSec: Double,
): Boolean {
    // A candidate without a finite error never replaces the lock.
    val candidateError = candidateArrivalErrorSec?.takeIf { it.isFinite() } ?: return false
    // A non-finite current error counts as the worst, so it misses and any finite candidate is
    // better.
    val currentError = currentArrivalErrorSec.takeIf { it.isFinite() } ?: Double.MAX_VALUE
    val currentMisses = abs(currentError) > maxArrivalErrorSec
    val candidateBetter = abs(candidateError) < abs(currentError)
    // Switching feet needs both a miss and an improvement.
    if (!candidateLockFoot.equals(currentLockFoot, ignoreCase = true)) {
        return currentMisses && candidateBetter
    }
    val landingMoved = abs(candidateRemainingLandingTimeSec - currentRemainingLandingTimeSec) > landingUpdateThresholdSec
    // e.g. threshold 0.1 s: landing moved 0.3 → 0.5 s with the same error → refresh.
    return (landingMoved && abs(candidateError) <= abs(currentError)) || (currentMisses && candidateBetter)
}

// ========== Step target alignment ==========

/** Inputs of the gait phase alignment toward a step target. */
internal data class PhaseAlignInput(
    val currentPhase: Double,
    val predictedCycleDurationSec: Double,
    val remainingDistance: Double,
    val currentSpeed: Double,
    val phaseKp: Double,
    val minPlayRate: Float,
    val maxPlayRate: Float,
    val deadZone: Float,
    val minSpeed: Double,
)

internal data class PhaseAlignResult(
    val playRate: Float,
    val reason: String,
)

/**
 * Play rate that makes a footfall coincide with reaching the target: at the current speed the
 * target is reached after n = phase + time / step duration steps; the rate is pushed toward the
 * nearest whole step count with gain Kp, then clamped, and left at 1 inside the dead zone.
 */
internal fun computePhaseAlignPlayRate(input: PhaseAlignInput): PhaseAlignResult {
    /**
     * A NaN speed fails the isFinite check.
     */
    if (!input.currentSpeed.isFinite() || input.currentSpeed < input.minSpeed) {
        return PhaseAlignResult(1f, "speed_below_min")
    }
    val stepDuration = input.predictedCycleDurationSec
    if (!stepDuration.isFinite() || stepDuration <= 1.0e-4 || !input.remainingDistance.isFinite()) {
        return PhaseAlignResult(1f, "invalid_cycle")
    }
    val timeToTarget = input.remainingDistance / input.currentSpeed
    val phase = input.currentPhase.coerceIn(0.0, 1.0)
    val stepsToTarget = timeToTarget / stepDuration
    val landingCount = phase + stepsToTarget
    /**
     * At least one landing. e.g. phase 0.3, 1.2 s to target, 0.5 s steps → 2.4 steps, landing
     * count 2.7, desired 3, error 0.3.
     */
    val desired = landingCount.roundToInt().coerceAtLeast(1).toDouble()
    val phaseError = desired - landingCount
    /**
     * The error is spread over the remaining steps (at least 1): with Kp 1, rate = 1 + 0.3 / 2.4 =
     * 1.125. A positive error plays faster.
     */
    val rate = (1.0 + input.phaseKp * phaseError / stepsToTarget.coerceAtLeast(1.0)).toFloat()
    val minRate = minOf(input.minPlayRate, input.maxPlayRate)
    val maxRate = maxOf(input.minPlayRate, input.maxPlayRate)
    return when {
        !rate.isFinite() -> PhaseAlignResult(1f, "invalid_rate")
        // The dead zone is checked before clamping; a negative dead zone never matches.
        abs(rate - 1f) <= input.deadZone -> PhaseAlignResult(1f, "phase_aligned")
        rate < minRate -> PhaseAlignResult(minRate, "phase_align_clamped_min")
        rate > maxRate -> PhaseAlignResult(maxRate, "phase_align_clamped_max")
        else -> PhaseAlignResult(rate, "phase_align_active")
    }
}

/**
 * Stride decision toward a step target: [active] when the target lies within the next step (plus
 * the stop distance) and, if required, the front foot is in its window; the stride is then scaled
 * so the next step ends at the target.
 */
internal data class TargetStrideAlignDecision(
    val active: Boolean,
    val inactiveReason: String?,
    val strideScaleMode: String,
    val manualStrideScale: Float,
    val remainingDistance: Float,
    val nextStepDistance: Float,
    val detectionWindow: Float,
    val frontFootInWindow: Boolean,
    val shortenProgress: Float,
    val rawScale: Float,
)

/**
 * "manual" marks an active decision with a fixed stride scale; inactive decisions use
 * "speed_ratio".
 */
private const val STRIDE_MODE_MANUAL = "manual"
private const val STRIDE_MODE_SPEED_RATIO = "speed_ratio"

/**
 * Inactive decisions keep stride scale 1 in speed-ratio mode. The given distances are still
 * carried through.
 */
internal fun inactiveStepTargetDecision(
    reason: String,
    remainingDistance: Double = 0.0,
    nextStepDistance: Double = 0.0,
    detectionWindow: Double = 0.0,
    frontFootInWindow: Boolean = false,
): TargetStrideAlignDecision = TargetStrideAlignDecision(
    active = false,
    inactiveReason = reason,
    strideScaleMode = STRIDE_MODE_SPEED_RATIO,
    manualStrideScale = 1f,
    remainingDistance = remainingDistance.toFloat(),
    nextStepDistance = nextStepDistance.toFloat(),
    detectionWindow = detectionWindow.toFloat(),
    frontFootInWindow = frontFootInWindow,
    shortenProgress = 0f,
    rawScale = 1f,
)

internal fun computeTargetStrideAlignDecision(
    enabled: Boolean,
    remainingDistance: Double,
    nextStepDistance: Double,
    stopDistance: Double,
    detectionScale: Double,
    frontFootInWindow: Boolean,
    requireFrontFootWindow: Boolean,
    onlyShorten: Boolean,
    scaleMin: Float,
    scaleMax: Float,
): TargetStrideAlignDecision {
    // e.g. next step 0.8 × detection scale 1.5 → window 1.2. A non-finite or negative result → 0.
    val window = (nextStepDistance * detectionScale).takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
    fun inactive(reason: String) =
        inactiveStepTargetDecision(reason, remainingDistance, nextStepDistance, window, frontFootInWindow)
    if (!enabled) return inactive("disabled")
    if (!nextStepDistance.isFinite() || nextStepDistance <= 1.0e-4) return inactive("no_next_step")
    if (!remainingDistance.isFinite()) return inactive("invalid_distance")
    // With stop 0.2 and window 1.2, alignment starts once 1.4 or less remains.
    if (remainingDistance > stopDistance + window) return inactive("outside_detection_window")
    if (requireFrontFootWindow && !frontFootInWindow) return inactive("front_foot_outside_window")
    // The fraction of a normal step that ends at the stop distance. e.g. remaining 0.6, stop 0.2,
    // step 0.8 → 0.5. Already inside the stop distance → 0 before clamping.
    var rawScale = ((remainingDistance - stopDistance).coerceAtLeast(0.0) / nextStepDistance).toFloat()
    // Capped before the bounds are applied, so a scaleMax above 1 cannot lengthen the stride;
    // scaleMin still applies.
    if (onlyShorten) rawScale = rawScale.coerceAtMost(1f)
    val scale = rawScale.coerceIn(minOf(scaleMin, scaleMax), maxOf(scaleMin, scaleMax))
    return TargetStrideAlignDecision(
        active = true,
        inactiveReason = null,
        strideScaleMode = STRIDE_MODE_MANUAL,
        manualStrideScale = scale,
        remainingDistance = remainingDistance.toFloat(),
        nextStepDistance = nextStepDistance.toFloat(),
        detectionWindow = window.toFloat(),
        frontFootInWindow = frontFootInWindow,
        shortenProgress = (1f - scale).coerceIn(0f, 1f),
        rawScale = rawScale,
    )
}

// ========== Foot planting ==========

/**
 * Planted curves from the time left until each foot's next down marker: the foot whose next landing
 * is further away has landed last and carries the weight (1), the other swings (0); equal times plant
 * both. A time that is not a finite positive number counts as 0.
 */
internal fun synthesizePredictIkFootPlantedCurves(
    leftNextDownSec: Float,
    rightNextDownSec: Float,
): Pair<Float, Float> {
    val left = leftNextDownSec.takeIf { it.isFinite() && it > 0f } ?: 0f
    val right = rightNextDownSec.takeIf { it.isFinite() && it > 0f } ?: 0f
    // Neither foot has an upcoming landing: neither is planted.
    if (left <= 0f && right <= 0f) return 0f to 0f
    // e.g. left 0.4, right 0.1 → (1, 0). Left invalid (0) and right 0.3 → (0, 1).
    return (if (left >= right) 1f else 0f) to (if (right >= left) 1f else 0f)
}

/**
 * Foot lock weight: the larger of the foot's lock curve and the IK lock signal recorded for its
 * bone, 0..1; an airborne foot is never locked.
 */
internal fun resolveFootLockAlphaCore(
    curves: Map<String, Float>,
    isLeft: Boolean,
    hitInfo: IkFootHitInfo,
    leftFootBoneName: String,
    rightFootBoneName: String,
    lockSignals: Map<String, Float>,
): Float {
    if (!hitInfo.isGrounded) return 0f
    // Curves use fixed names; signals are keyed by the foot bone name. A missing or NaN value
    // counts as 0.
    val curve = curves[if (isLeft) "spark_foot_lock_left" else "spark_foot_lock_right"]
        ?.takeIf { it.isFinite() } ?: 0f
    val signal = lockSignals[if (isLeft) leftFootBoneName else rightFootBoneName]
        ?.takeIf { it.isFinite() } ?: 0f
    // e.g. curve 0.3, signal 0.8 → 0.8. Values above 1 are clamped.
    return maxOf(curve, signal).coerceIn(0f, 1f)
}

/**
 * Sends a foot-planted gameplay event (the general tag and the side's tag, with the contact point
 * as payload) when the detector confirms a plant: a grounded foot whose lock weight is at least 0.5.
 */
internal fun emitFootPlantedEventsCore(
    living: LivingEntity,
    host: AbilityHost,
    ikSnapshot: IkEnvironmentSnapshot,
    curves: Map<String, Float>,
    detector: FootPlantDetector,
    footPlantedTag: GameplayTag,
    footPlantedLeftTag: GameplayTag,
    footPlantedRightTag: GameplayTag,
    resolveLockAlpha: (Map<String, Float>, Boolean, IkFootHitInfo) -> Float,
) {
    val velocity = living.deltaMovement
    // Vertical movement is left out, so falling or jumping adds no speed.
    val horizontalSpeed = sqrt(velocity.x * velocity.x + velocity.z * velocity.z)
    for (isLeft in booleanArrayOf(true, false)) {
        // The "default" foot set is tried first; the snapshot's plain left/right feet are the
        // fallback.
        val hit = ikSnapshot.resolveFoot("default", isLeft) ?: (if (isLeft) ikSnapshot.leftFoot else ikSnapshot.rightFoot)
        // Below lock weight 0.5 the detector sees a lifted foot and resets that foot.
        val inContact = hit != null && hit.isGrounded && resolveLockAlpha(curves, isLeft, hit) >= 0.5f
        // update runs every tick for both feet before the null check, so a missing foot still
        // resets its count.
        if (!detector.update(isLeft, inContact, horizontalSpeed) || hit == null) continue
        // Without a hit point, the foot's target position is the payload.
        val contact = hit.worldHitPoint ?: hit.targetWorldPosition
        val asc = host.abilitySystemComponent
        // Ability events carry the tag model's type; the path is the same.
        val sideTag = if (isLeft) footPlantedLeftTag else footPlantedRightTag
        // The general tag is sent before the side tag, both with the same contact point.
        asc.handleGameplayEvent(AbilityEvent(cn.velvatec.tags.model.GameplayTag(footPlantedTag.path), contact))
        asc.handleGameplayEvent(AbilityEvent(cn.velvatec.tags.model.GameplayTag(sideTag.path), contact))
    }
}

// ========== Rig pass, root motion and pelvis height ==========

/**
 * The rig pass: samples the IK environment for this tick, then, when the graph names an enabled rig
 * pass graph, runs that graph (one instance kept across ticks) with the sampled snapshot and the
 * pre-pose curves, and takes the snapshot its output carries. The result becomes the controller's
 * IK environment. Without a rig graph the sampled snapshot is returned.
 */
internal fun executeRigPassCore(
    definition: ParallelGraphDefinition,
    isTeleporting: Boolean,
    prePose: PoseData,
    taskExecutor: GraphTaskExecutor,
    graphParameters: Map<String, Any>,
    currentRigGraph: ParallelGraphInstance?,
    setRigGraph: (ParallelGraphInstance?) -> Unit,
    animController: AnimationPlaybackController,
    logger: Logger,
    entity: Entity?,
    createContext: (ParallelGraphDefinition, Boolean) -> GraphContext,
    createResolver: (ParallelGraphDefinition, Map<String, Any>) -> ParameterResolver,
    baseGraphContext: GraphContext?,
    createWorldQueryService: () -> GraphWorldQueryService?,
    refreshCurves: (Map<String, Float>) -> Map<String, Float>,
): IkEnvironmentSnapshot? {
    // Sampled on every call; every fallback path returns this sample.
    val sampled = animController.sampleIkEnvironmentNow(force = true)
    val rigId = definition.rigPassGraphId
    if (!definition.rigPassEnabled || rigId == null) {
        // A disabled pass drops the kept instance, so re-enabling starts a fresh one.
        if (currentRigGraph != null) setRigGraph(null)
        return sampled
    }
    val rigDefinition = GraphRegistry.get(rigId)
    if (rigDefinition == null) {
        logger.debug("Rig pass graph {} of {} is not loaded; using the sampled IK environment", rigId, definition.id)
        if (currentRigGraph != null) setRigGraph(null)
        return sampled
    }
    return try {
        // Curves travel in the pose as "_curve.<name>" bones whose x scale is the value.
        val poseCurves = prePose.boneTransforms
            .filterKeys { it.startsWith("_curve.") }
            .map { (name, transform) -> name.removePrefix("_curve.") to transform.scale.x.toFloat() }
            .toMap()
        val base = baseGraphContext ?: createContext(definition, isTeleporting)
        // Map plus lets pose curves override base curves of the same name.
        val rigContext = base.copyWith(
            graphDefinition = rigDefinition,
            parameterResolver = createResolver(rigDefinition, graphParameters),
            curves = refreshCurves(base.curves + poseCurves),
            ikEnv = sampled,
            isTeleporting = isTeleporting,
            executionPhase = GraphExecutionPhase.PRE_POSE,
        )
        // Reused only while built from the same definition object; a different definition builds a
        // new instance and stores it through setRigGraph.
        val rigGraph = currentRigGraph?.takeIf { it.definition === rigDefinition }
            ?: ParallelGraphInstance(rigDefinition, rigContext, taskExecutor, initialParameters = graphParameters)
                .also(setRigGraph)
        rigGraph.update(
            UpdateContext(
                deltaTime = rigContext.deltaTime,
                isTeleporting = isTeleporting,
                graphContext = rigContext,
                physicsTick = entity?.level()?.gameTime ?: Long.MIN_VALUE,
                worldQueryService = createWorldQueryService(),
            )
        )
        // runBlocking holds the calling thread until the evaluation finishes.
        val output = runBlocking { rigGraph.evaluateOutputWithRootMotion(rigContext) }
        // Rig output without a snapshot falls back to the sample.
        val snapshot = output.ikEnv ?: sampled
        // Only this path stores the snapshot on the controller; the fallbacks just return the
        // sample.
        animController.ikEnvironmentSnapshot = snapshot
        snapshot
    } catch (e: Exception) {
        logger.warn("Rig pass graph {} failed; using the sampled IK environment: {}", rigId, e.message)
        sampled
    }
}

/**
 * Hands the graph's root motion to the controller through the bridge: the root motion the graph
 * output carries when there is one, else the delta of the root bone in the pose.
 */
internal fun handleGraphRootMotionCore(
    poseData: PoseData,
    rootMotion: RootMotionData?,
    animController: AnimationPlaybackController,
    rootMotionBridge: RootMotionBridge?,
    graphInstance: ParallelGraphInstance?,
) {
    val bridge = rootMotionBridge ?: return
    // Without a graph instance no root motion is processed at all.
    if (graphInstance == null) return
    val config = animController.rootMotionConfig
    // Explicit root motion wins; the pose's root bone is only the fallback.
    if (rootMotion != null) {
        bridge.processRootMotionData(rootMotion, config)
    } else {
        bridge.processRootMotion(poseData, config)
    }
}

/** Last collision height change applied from the IK pelvis, per entity. */
private val ikPelvisCollisionHeightApplied = WeakHashMap<LivingEntity, Float>()

private const val IK_PELVIS_COLLISION_HEIGHT_ENABLED_PARAM = "spark.ik.pelvis_collision_height.enabled"
private const val IK_PELVIS_COLLISION_HEIGHT_MIN_CHANGE = 0.02f
private const val IK_PELVIS_COLLISION_HEIGHT_SMOOTH_SEC = 0.1

/**
 * When the graph turns it on, the entity's collision height follows the IK pelvis: a lowered hip
 * (uneven ground under the feet) lowers the height by the same amount, keeping the top; otherwise
 * the override is cleared. Changes under 0.02 are not resent.
 */
internal fun applyIkPelvisCollisionHeightCore(
    graph: ParallelGraphInstance,
    context: GraphContext,
    entity: LivingEntity,
    ikEnvironmentSnapshot: IkEnvironmentSnapshot?,
) {
    // A Boolean stored on the graph instance wins; otherwise the context parameter, default off.
    val enabled = (graph.parameterStorage[IK_PELVIS_COLLISION_HEIGHT_ENABLED_PARAM] as? Boolean)
        ?: context.getBooleanParameter(IK_PELVIS_COLLISION_HEIGHT_ENABLED_PARAM, false)
    // Only a drop larger than 0.02 counts: hip −0.15 → −0.15, while −0.01 or any rise → none.
    val drop = ikEnvironmentSnapshot?.takeIf { enabled && it.isValid }?.hipHeightAdjustment
        ?.takeIf { it.isFinite() && it < -IK_PELVIS_COLLISION_HEIGHT_MIN_CHANGE }
    val applied = ikPelvisCollisionHeightApplied[entity]
    if (drop == null) {
        // Cleared only if this code applied a height, so an entity it never touched is not cleared
        // every tick.
        if (applied != null) {
            ikPelvisCollisionHeightApplied.remove(entity)
            EntityHeightOverride.clear(entity)
        }
        return
    }
    // e.g. applied −0.15: −0.16 is skipped, −0.18 is resent.
    if (applied != null && abs(applied - drop) < IK_PELVIS_COLLISION_HEIGHT_MIN_CHANGE) return
    // Stored before sending, so the next tick compares against this value.
    ikPelvisCollisionHeightApplied[entity] = drop
    EntityHeightOverride.setHeightDelta(entity, drop.toDouble(), false, IK_PELVIS_COLLISION_HEIGHT_SMOOTH_SEC)
}

// ========== Stair body lean and rear leg tilt ==========

/**
 * Body lean target: none outside the lean window (a takeover, a recovery paused for input, or a
 * recent takeover while recovery is visible); on a descent the descent pitch, fading out as the
 * descent recovery blend goes to 1; otherwise the ascent pitch.
 */
internal fun resolveStairBodyLeanPitchTarget(
    takeoverActive: Boolean,
    recoveryPausedForInput: Boolean,
    meshRecoveryVisible: Boolean,
    recentStairTakeover: Boolean,
    activePitchDeg: Double,
    pathHeightDelta: Double,
    ascentPitchDeg: Double,
    descentLeanActive: Boolean,
    descentRecoveryBlend: Float?,
): Double {
    // A recent takeover keeps the window open only while mesh recovery is visible.
    val window = takeoverActive || recoveryPausedForInput || (recentStairTakeover && meshRecoveryVisible)
    if (!window) return 0.0
    if (descentLeanActive) {
        // e.g. pitch 10°, blend 0.25 → 7.5°. A missing or NaN blend gives the full pitch. The path
        // height is not checked here.
        return activePitchDeg * (1.0 - (descentRecoveryBlend?.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f))
    }
    // Without descent lean, a downward path gets no lean rather than the ascent pitch; a NaN
    // height delta gets the ascent pitch.
    return if (pathHeightDelta.isFinite() && pathHeightDelta < 0.0) 0.0 else ascentPitchDeg
}

/** Head pitch on a descent inside the lean window, fading with the descent recovery blend; else 0. */
internal fun resolveStairHeadDescentPitchTarget(
    leanWindowActive: Boolean,
    descentLeanActive: Boolean,
    pathHeightDelta: Double,
    headDescentPitchDeg: Double,
    descentRecoveryBlend: Float?,
): Double {
    if (!leanWindowActive || !descentLeanActive) return 0.0
    // Only a known level or rising path blocks the head pitch; a NaN delta does not.
    if (pathHeightDelta.isFinite() && pathHeightDelta >= 0.0) return 0.0
    return headDescentPitchDeg * (1.0 - (descentRecoveryBlend?.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f))
}

/**
 * Eases the pitch toward the target with the response time of the direction it moves in (toward a
 * higher pitch: ascent, toward a lower one: descent). No time step leaves it where it is.
 */
internal fun smoothStairBodyLeanPitch(
    currentPitchDeg: Double,
    targetPitchDeg: Double,
    deltaTimeSec: Double,
    ascentResponseSec: Double,
    descentResponseSec: Double,
): Double {
    if (!targetPitchDeg.isFinite()) return currentPitchDeg
    // A NaN current pitch snaps to the target, so a bad value does not persist.
    if (!currentPitchDeg.isFinite()) return targetPitchDeg
    if (!deltaTimeSec.isFinite() || deltaTimeSec <= 0.0) return currentPitchDeg
    val response = if (targetPitchDeg >= currentPitchDeg) ascentResponseSec else descentResponseSec
    // A zero or invalid response time snaps straight to the target.
    if (!response.isFinite() || response <= 1.0e-6) return targetPitchDeg
    // Exponential ease. e.g. dt 0.05 s, response 0.1 s → alpha = 1 − e^−0.5 ≈ 0.393, so 0° toward
    // 10° becomes ≈ 3.93°.
    val alpha = 1.0 - exp(-deltaTimeSec / response)
    return currentPitchDeg + (targetPitchDeg - currentPitchDeg) * alpha
}

/** 1 until [exitStartProgress], then down to 0 at progress 1. */
internal fun resolveStairRearRecoveryExitBlend(progress: Float, exitStartProgress: Float): Float {
    // A NaN progress keeps the full blend.
    if (!progress.isFinite()) return 1f
    val start = exitStartProgress.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0.5f
    if (progress <= start) return 1f
    // Guards the division below when the exit starts at 1.
    if (start >= 1f) return 0f
    // e.g. start 0.5, progress 0.75 → 0.5.
    return (1f - (progress - start) / (1f - start)).coerceIn(0f, 1f)
}

private const val STAIR_REAR_LEG_TILT_IN_PROGRESS = 0.25f
private const val STAIR_REAR_LEG_TILT_IN_SEC = 0.2

/**
 * 3t² − 2t³, flat at both ends: 0.25 → 0.15625, 0.5 → 0.5.
 */
private fun smoothStep01(value: Double): Double {
    val t = value.coerceIn(0.0, 1.0)
    return t * t * (3.0 - 2.0 * t)
}

/** The rear leg tilts in over the first quarter of the recovery progress. */
internal fun resolveStairRearLegRecoveryTiltPitchDegFromProgress(targetPitchDeg: Double, progress: Float): Double {
    val p = progress.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
    // e.g. progress 0.125 → half the pitch; from progress 0.25 on, the full pitch.
    return targetPitchDeg * smoothStep01((p / STAIR_REAR_LEG_TILT_IN_PROGRESS).toDouble())
}

/** Pitch rotations (degrees about X) of the two legs; only the recovering rear leg tilts. */
internal data class StairRearLegTiltRotations(
    val left: Vec3,
    val right: Vec3,
)

/**
 * A NaN pitch counts as 0.
 */
internal fun resolveStairRearLegRecoveryTiltRotations(side: String?, pitchDeg: Double): StairRearLegTiltRotations {
    val pitch = pitchDeg.takeIf { it.isFinite() } ?: 0.0
    val tilt = Vec3(pitch, 0.0, 0.0)
    /**
     * Side is matched trimmed and lowercase; a null or unknown side tilts neither leg.
     */
    return when (side?.trim()?.lowercase()) {
        "left" -> StairRearLegTiltRotations(tilt, Vec3.ZERO)
        "right" -> StairRearLegTiltRotations(Vec3.ZERO, tilt)
        else -> StairRearLegTiltRotations(Vec3.ZERO, Vec3.ZERO)
    }
}
