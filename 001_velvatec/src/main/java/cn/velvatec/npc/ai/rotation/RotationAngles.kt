/*
 * Angle helpers for NPC yaw. Every method wraps its inputs through RotationMath before comparing.
 * direction() resolves a turn direction, directedDelta() turns it into a signed amount, and step()
 * clamps that amount to one tick's move.
 */
package cn.velvatec.npc.ai.rotation

import cn.velvatec.animation.rotation.RotationMath
import kotlin.math.abs

/**
 * 统一角度工具 facade。
 *
 * NPC 角度包装、最短角差、方向解析与逐步角度逼近的委托点；数学实现委托给 [RotationMath]。
 */
internal object RotationAngles {
    /**
     * This is the default tolerance under which two yaws count as equal.
     */
    private const val TARGET_EPSILON = 0.0001f

    /**
     * 将任意角度包装到统一区间。
     */
    fun wrap(yaw: Float): Float {
        return RotationMath.wrapDegrees(yaw)
    }

    /**
     * 规范化三段朝向状态；root/body/head 各轴都独立封装到同一范围。
     */
    fun normalize(pose: RotationPose): RotationPose {
        return RotationPose(
            rootYaw = wrap(pose.rootYaw),
            bodyYaw = wrap(pose.bodyYaw),
            headYaw = wrap(pose.headYaw)
        )
    }

    /**
     * 计算带方向的最短角差。
     */
    fun angleDelta(from: Float, to: Float): Float {
        return RotationMath.angleDelta(wrap(from), wrap(to))
    }

    fun absAngleDelta(from: Float, to: Float): Float {
        return RotationMath.absAngleDelta(wrap(from), wrap(to))
    }

    /**
     * 按偏好解析旋转方向；角差在 epsilon 内时返回 NONE。
     */
    fun direction(
        currentYaw: Float,
        targetYaw: Float,
        preference: RotationDirectionPreference,
        epsilon: Float = TARGET_EPSILON
    ): RotationDirection {
        val delta = angleDelta(currentYaw, targetYaw)
        if (abs(delta) <= epsilon) return RotationDirection.NONE
        return when (preference) {
            RotationDirectionPreference.AUTO -> if (delta >= 0f) RotationDirection.CLOCKWISE else RotationDirection.COUNTERCLOCKWISE
            RotationDirectionPreference.CLOCKWISE -> RotationDirection.CLOCKWISE
            RotationDirectionPreference.COUNTERCLOCKWISE -> RotationDirection.COUNTERCLOCKWISE
        }
    }

    /**
     * 按给定方向返回到目标角的增量；角差在 epsilon 内或方向为 NONE 时返回 0。
     */
    fun directedDelta(
        currentYaw: Float,
        targetYaw: Float,
        direction: RotationDirection,
        epsilon: Float = TARGET_EPSILON
    ): Float {
        val shortest = angleDelta(currentYaw, targetYaw)
        // This early return is what makes the NONE branch below a zero that only exists so the
        // when is exhaustive.
        if (abs(shortest) <= epsilon || direction == RotationDirection.NONE) return 0f
        return when (direction) {
            // A forced direction can take the long way round: if the shortest delta is -20,
            // CLOCKWISE gives 340.
            RotationDirection.CLOCKWISE -> if (shortest < 0f) shortest + 360f else shortest
            // The mirror case: a shortest delta of 20 under COUNTERCLOCKWISE becomes -340.
            RotationDirection.COUNTERCLOCKWISE -> if (shortest > 0f) shortest - 360f else shortest
            RotationDirection.NONE -> 0f
        }
    }

    /**
     * 按固定最大步幅逼近目标角，并始终把结果重新规范化。
     */
    fun step(currentYaw: Float, targetYaw: Float, direction: RotationDirection, maxStep: Float): Float {
        // A non-finite or non-positive step leaves the yaw unchanged, though still wrapped.
        if (!maxStep.isFinite() || maxStep <= 0f) return wrap(currentYaw)
        val delta = directedDelta(currentYaw, targetYaw, direction)
        // With a delta of 340 and a maxStep of 15, the step is +15; the sign keeps the direction
        // and the clamp limits the size.
        val step = abs(delta).coerceAtMost(maxStep) * sign(delta)
        return wrap(currentYaw + step)
    }

    private fun sign(value: Float): Float {
        // Zero counts as positive, but then abs(delta) is 0, so the step is still 0.
        return if (value >= 0f) 1f else -1f
    }
}
