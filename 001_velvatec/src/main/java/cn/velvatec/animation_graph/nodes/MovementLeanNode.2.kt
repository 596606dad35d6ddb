package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.data.PoseData
import kotlin.math.abs

internal fun resolveTurnLeanTargetDeg(
    bodyYawDeltaDeg: Float,
    deltaTime: Float,
    movementSpeedBlocksPerSecond: Float,
    maxLeanAngleDeg: Float,
    fullLeanTurnSpeedDegPerSecond: Float,
    fullLeanMovementSpeedBlocksPerSecond: Float
): Double {
    // A zero or invalid frame time cannot give a turn rate, so there is no lean.
    if (!deltaTime.isFinite() || deltaTime <= 0.0f) {
        return 0.0
    }

    if (!bodyYawDeltaDeg.isFinite()) {
        return 0.0
    }
    val turnSpeed = bodyYawDeltaDeg / deltaTime
    val safeSpeed = safeNonNegative(movementSpeedBlocksPerSecond)
    val fullSpeed = safeNonNegative(fullLeanMovementSpeedBlocksPerSecond)
    // A zero full speed makes any movement give a full lean rather than dividing by zero.
    val movementScale = if (fullSpeed <= 0.0f) {
        if (safeSpeed > 0.0f) 1.0f else 0.0f
    } else {
        (safeSpeed / fullSpeed).coerceIn(0.0f, 1.0f)
    }
    val turnScale = run {
        val fullTurnSpeed = safeNonNegative(fullLeanTurnSpeedDegPerSecond)
        if (fullTurnSpeed <= 0.0f) {
            // With no full turn speed set, only the turn direction counts, so the lean is either
            // full or zero.
            if (turnSpeed > 0.0f) 1.0f else if (turnSpeed < 0.0f) -1.0f else 0.0f
        } else {
            (turnSpeed / fullTurnSpeed).coerceIn(-1.0f, 1.0f)
        }
    }
    // Negated so the body leans against the turn; the sign of the lean follows the turn direction,
    // scaled by how close movement is to full speed.
    val signedScale = -turnScale * movementScale

    return (signedScale * safeNonNegative(maxLeanAngleDeg)).toDouble()
}

internal fun applyTurnLeanToPose(
    pose: PoseData,
    fullBodyBone: String,
    bodyBone: String,
    headBone: String,
    leftLegBone: String,
    rightLegBone: String,
    leanDeg: Double,
    fullBodyWeight: Float,
    bodyWeight: Float,
    headWeight: Float,
    outsideLegWeight: Float,
    insideLegCounterWeight: Float
): PoseData {
    // Near-zero lean is skipped so that pose is returned unchanged and unseen bones are not
    // created.
    if (!leanDeg.isFinite() || abs(leanDeg) <= 1e-5) {
        return pose
    }

    val fullBodyAngleDeg = leanDeg * safeNonNegative(fullBodyWeight)
    val adjusted = pose
        .applyBoneRoll(fullBodyBone, fullBodyAngleDeg)
        .applyBoneRoll(bodyBone, leanDeg * safeNonNegative(bodyWeight))
        .applyBoneRoll(headBone, leanDeg * safeNonNegative(headWeight))

    // The outside leg follows the lean; the inside leg cancels the full-body roll plus a counter lean.
    val outsideLegBone = if (leanDeg > 0.0) rightLegBone else leftLegBone
    val insideLegBone = if (leanDeg > 0.0) leftLegBone else rightLegBone
    // The inside leg undoes the full-body roll and adds the counter lean, keeping that foot
    // planted. Lean 10 with full-body weight 0.5 and counter 0.2 gives -(5 + 2) = -7 degrees.
    val insideLegAngleDeg = -(fullBodyAngleDeg + leanDeg * safeNonNegative(insideLegCounterWeight))
    return adjusted
        .applyBoneRoll(insideLegBone, insideLegAngleDeg)
        .applyBoneRoll(outsideLegBone, leanDeg * safeNonNegative(outsideLegWeight))
}

private fun PoseData.applyBoneRoll(bone: String, degrees: Double): PoseData {
    if (bone.isBlank() || !degrees.isFinite() || abs(degrees) <= 1e-5) {
        return this
    }

    // A bone with no transform starts from a default key, so the roll is added to an identity
    // rotation.
    val transform = getBoneTransform(bone) ?: AnimationPlaybackKeyData()
    return withBoneTransform(
        bone,
        transform.copy(rotation = transform.rotation.add(0.0, 0.0, Math.toRadians(degrees)))
    )
}

/**
 * A null onGround means unknown, and then the lean stays on.
 */
internal fun shouldDisableMovementLeanInAir(disableAirborne: Boolean, onGround: Boolean?): Boolean {
    return disableAirborne && onGround == false
}

internal fun approachMovementLeanAngle(
    current: Double,
    target: Double,
    speedDegPerSecond: Float,
    deltaTime: Float
): Double {
    val safeCurrent = if (current.isFinite()) current else 0.0
    val safeTarget = if (target.isFinite()) target else 0.0
    if (!deltaTime.isFinite() || deltaTime <= 0.0f) {
        return safeCurrent
    }
    val maxRate = safeNonNegative(speedDegPerSecond)
    // A zero or invalid rate means no smoothing: snap at once to the target.
    if (maxRate <= 0.0f) {
        return safeTarget
    }
    // Each step is capped at rate*dt. At 90 deg/s and 0.05 s, the angle moves by at most 4.5
    // degrees.
    val maxStep = (maxRate * deltaTime).toDouble()
    val diff = safeTarget - safeCurrent
    return when {
        diff > maxStep -> safeCurrent + maxStep
        diff < -maxStep -> safeCurrent - maxStep
        else -> safeTarget
    }
}

private fun safeNonNegative(value: Float): Float {
    return if (value.isFinite()) value.coerceAtLeast(0.0f) else 0.0f
}
