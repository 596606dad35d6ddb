/*
 * Scales each frame's root yaw delta inside the [startTime, endTime] window so the body's
 * accumulated yaw heads toward targetYawDegrees by the end. Each call takes the root bone rotation
 * still left before endTime and the rotation still needed to reach the target, multiplies deltaYaw
 * by their ratio, and can cap the result with maxRotationRate. Outside the window, or when the
 * bone is missing, deltaYaw is returned unchanged.
 */
package cn.velvatec.animation.root_motion.warp

import cn.velvatec.animation.asset.AnimationBone
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import kotlin.math.abs

/**
 * Motion Warp Rotation Modifier - handles rotation warping
 */
class MotionWarpRotationModifier(
    val startTime: Float,
    val endTime: Float,
    val targetYawDegrees: Double,
    val rootBoneName: String,
    val warpRotationTimeMultiplier: Float = 1.0f,
    val maxRotationRate: Float = 0.0f
) : KRootMotionModifier() {

    init {
        setWindowStartTime(startTime)
        setWindowEndTime(endTime)
    }

    override fun processRotation(
        deltaYaw: Double,
        currentAnimTime: Float,
        accumulatedBodyYaw: Double,
        animInstance: AnimationPlaybackInstance
    ): Double {
        if (currentAnimTime !in startTime..endTime) return deltaYaw

        val rootAnim = animInstance.origin.getBoneAnimation(rootBoneName) ?: return deltaYaw
        
        // 计算到窗口结束剩余的原始旋转量
        val currentRootYawLocal = getRootYawAt(rootAnim, currentAnimTime, animInstance)
        val endRootYawLocal = getRootYawAt(rootAnim, endTime, animInstance)
        
        // The difference is wrapped into (-π, π] so a wrap-around does not read as almost a full
        // turn.
        val remainingOriginalYaw = normalizeRadians(endRootYawLocal - currentRootYawLocal)
        
        // 计算到目标的理论剩余旋转（使用累计的身体旋转）
        val targetYawRad = Math.toRadians(targetYawDegrees)
        val remainingTargetYaw = normalizeRadians(targetYawRad - accumulatedBodyYaw)

        // When almost no original rotation is left, the ratio is unusable, so the raw delta is
        // kept.
        if (abs(remainingOriginalYaw) < 0.001) return deltaYaw // 避免除零

        // 计算当前帧的缩放比例
        // ratio = 剩余目标旋转 / 剩余原始旋转
        var scale = remainingTargetYaw / remainingOriginalYaw
        
        // 应用时间缩放
        scale *= warpRotationTimeMultiplier
        
        // For example, with 0.5 rad left in the clip, 1.0 rad left to the target and a multiplier
        // of 1, the scale is 2 and a delta of 0.05 becomes 0.1.
        var warpedDeltaYaw = deltaYaw * scale
        
        // 应用最大旋转速率限制
        if (maxRotationRate > 0.0f) {
            val dt = animInstance.step
            if (dt > 0) {
                // The rate is in degrees per unit of step. A rate of 90 with a step of 0.05 caps
                // the delta at about 0.0785 rad, and the sign is kept.
                val maxDeltaRad = Math.toRadians(maxRotationRate.toDouble()) * dt
                if (abs(warpedDeltaYaw) > maxDeltaRad) {
                    warpedDeltaYaw = if (warpedDeltaYaw > 0) maxDeltaRad else -maxDeltaRad
                }
            }
        }
        
        return warpedDeltaYaw
    }

    private fun getRootYawAt(rootAnim: AnimationBone, time: Float, animInstance: AnimationPlaybackInstance): Double {
        return rootAnim.getAnimRotAt(time, animInstance).y.toDouble()
    }
    
    /**
     * Adds or removes full turns until the angle lies in (-π, π]. For example, 3π/2 becomes -π/2.
     */
    private fun normalizeRadians(a: Double): Double {
        var ang = a
        while (ang <= -Math.PI) ang += Math.PI * 2
        while (ang > Math.PI) ang -= Math.PI * 2
        return ang
    }
}
