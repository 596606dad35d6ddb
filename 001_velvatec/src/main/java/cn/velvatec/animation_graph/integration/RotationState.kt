/*
 * Turns raw view yaw readings into a continuous, unwrapped yaw and an absolute turn speed in
 * degrees per second. The first update after construction or reset only seeds the state.
 */
package cn.velvatec.animation_graph.integration

import kotlin.math.abs

/**
 * 连续朝向状态：角速度、累积连续 yaw、原始 yaw 差值追踪（包装安全）。
 */
class RotationState {
    var viewYawSpeed: Float = 0f
        private set

    var viewYawDeg: Float = 0f
        private set // 当前朝向（连续，角速度相关用）

    private var lastViewYawDegValid: Boolean = false

    private var lastRawViewYawDeg = 0f
    private var lastViewYawDeg = 0f

    fun updateViewYaw(currentViewYawDeg: Float, deltaTime: Float) {
        if (!lastViewYawDegValid) {
            lastRawViewYawDeg = currentViewYawDeg
            viewYawDeg = currentViewYawDeg
            lastViewYawDeg = currentViewYawDeg
            lastViewYawDegValid = true
            viewYawSpeed = 0f
            return
        }

        // 角速度计算：dAng / dt 度/秒（持续转身会累积到 viewYawDeg）
        val deltaRaw = wrapDegrees(currentViewYawDeg - lastRawViewYawDeg)
        // Adding the wrapped delta lets the yaw run past ±180. For example, raw 170 then -170
        // gives a delta of -340, which wraps to 20, so the yaw becomes 190.
        val newViewYaw = viewYawDeg + deltaRaw
        // A zero or negative deltaTime reports a speed of 0 instead of dividing by it.
        viewYawSpeed = if (deltaTime > 0f) abs((newViewYaw - viewYawDeg) / deltaTime) else 0f

        viewYawDeg = newViewYaw
        lastRawViewYawDeg = currentViewYawDeg
        lastViewYawDeg = newViewYaw
    }

    fun reset() {
        lastViewYawDegValid = false
        viewYawSpeed = 0f
        viewYawDeg = 0f
        lastRawViewYawDeg = 0f
        lastViewYawDeg = 0f
    }

    /**
     * Kotlin's % keeps the dividend's sign, so the two corrections bring the result into
     * -180..180.
     */
    private fun wrapDegrees(angle: Float): Float {
        var value = angle % 360f
        if (value > 180f) value -= 360f
        if (value < -180f) value += 360f
        return value
    }
}
