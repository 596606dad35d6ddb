package cn.velvatec.animation.root_motion.source

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Predict IK 接管时的离地高度曲线。
 *
 * 上抬时 [startY] -> [targetY] 在 [liftPhaseEndProgress] 之前以平滑曲线完成，之后保持 [targetY]。
 */
internal fun resolvePredictIkTakeoverLiftProfileY(
    startY: Double,
    targetY: Double,
    normalizedProgress: Float,
    liftPhaseEndProgress: Float = 0.5f
): Double {
    // A non-finite endpoint cannot be interpolated, so the target is returned directly.
    if (!startY.isFinite() || !targetY.isFinite()) {
        return targetY
    }

    val progress = if (normalizedProgress.isFinite()) {
        normalizedProgress.coerceIn(0f, 1f)
    } else {
        0f
    }
    val liftPhaseEnd = if (liftPhaseEndProgress.isFinite()) {
        // The lower bound keeps the later division by the phase end away from zero.
        liftPhaseEndProgress.coerceIn(0.0001f, 1f)
    } else {
        0.5f
    }

    // 下降接管不走抬脚快冲，直接线性插值到落点。
    if (targetY <= startY) {
        return startY + (targetY - startY) * progress
    }

    return if (progress >= liftPhaseEnd) {
        targetY
    } else {
        val phaseAlpha = (progress / liftPhaseEnd).coerceIn(0f, 1f)
        // Smoothstep 3a² - 2a³: zero slope at both ends. With the phase end at 0.5, progress 0.25
        // gives a = 0.5 and 50% of the lift.
        val smoothAlpha = phaseAlpha * phaseAlpha * (3f - 2f * phaseAlpha)
        startY + (targetY - startY) * smoothAlpha
    }
}

internal fun resolvePredictIkStairReleaseBoundaryProgress(
    normalizedProgress: Float,
    ascentHoldProgress: Float = 0.5f
): Float {
    val progress = if (normalizedProgress.isFinite()) {
        normalizedProgress.coerceIn(0f, 1f)
    } else {
        0f
    }
    val hold = if (ascentHoldProgress.isFinite()) {
        ascentHoldProgress.coerceIn(0f, 1f)
    } else {
        0.5f
    }

    // The result is a step: 0 before the hold point, then the hold value itself, never the raw
    // progress.
    return if (progress < hold) {
        0f
    } else {
        hold
    }
}

/**
 * 在接触目标仍高于当前位置时，补齐抬脚辅助位移：
 * - 以 [baseDeltaY] 为基础底量
 * - 若当前位置仍低于接触目标，则按“把剩余高度在响应时间内补齐”的速度做补足
 */
internal fun resolvePredictIkContactAwareVerticalDelta(
    baseDeltaY: Double,
    currentY: Double,
    targetY: Double,
    contactTargetY: Double?,
    tickTime: Double,
    remainingTime: Double
): Double {
    val base = if (baseDeltaY.isFinite()) baseDeltaY else 0.0
    val dt = tickTime.coerceAtLeast(1.0e-6)
    val epsilon = 1.0e-4

    // 经验参数：0.06s 内把剩余起脚差距补齐，并限制最大补速避免跳变过大。
    val responseTimeSec = 0.06
    val maxAssistSpeedBlocksPerSec = 8.0

    if (!currentY.isFinite() || !targetY.isFinite()) {
        return base
    }

    val contactTarget = contactTargetY?.takeIf { it.isFinite() } ?: return base

    // tick 时长过小时不做补足。
    if (tickTime <= 1.0e-6) {
        return base
    }

    // The lift aims at no more than the lower of the contact and path targets.
    val effectiveContactTargetY = minOf(contactTarget, targetY)
    val remainingLift = (effectiveContactTargetY - currentY).coerceAtLeast(0.0)
    if (remainingLift <= epsilon) {
        return base
    }

    // Response time is 0.06 s, shortened to the remaining time but never below one tick.
    val responseTime = minOf(responseTimeSec, maxOf(remainingTime, dt)).coerceAtLeast(dt)
    // Example: 0.3 blocks left over 0.06 s would need 5 blocks/s; with a 0.05 s tick this gives
    // 0.25. The speed is capped at 8, and the step never exceeds the remaining lift.
    val assistVelocityPerSec = (remainingLift / responseTime).coerceIn(0.0, maxAssistSpeedBlocksPerSec)
    val assistDelta = (assistVelocityPerSec * dt).coerceIn(0.0, remainingLift)

    // The assist can only raise the step, never lower the base delta.
    return maxOf(base, assistDelta)
}
