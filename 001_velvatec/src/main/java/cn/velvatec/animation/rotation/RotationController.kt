/*
 * Drives a yaw angle in degrees through three stages each frame: a raw target, a smoothed target
 * that chases it at a capped angular speed, and a current yaw that chases the smoothed target with
 * exponential damping. update picks a half-life from movement speed, view turn speed or a gait
 * curve, then hands off to setRotationExtraSmooth. That method advances the smoothed target first
 * and the current yaw second, so the damper aims at this frame's capped value. Large or suspicious
 * steps are written to the debug log with before and after values.
 */
package cn.velvatec.animation.rotation

import kotlin.math.abs
import kotlin.math.sign
import org.slf4j.LoggerFactory

class RotationController {
    private val logger = LoggerFactory.getLogger(RotationController::class.java)
    
    /**
     * Kept continuous rather than wrapped: each new target is unwrapped against the previous one,
     * so it can drift past ±180 over several turns.
     */
    var targetYaw: Float = 0f
        private set
    var smoothTargetYaw: Float = 0f
        private set
    /**
     * Apart from setImmediate and syncCurrentYaw, only the damper writes this, moving it toward
     * smoothTargetYaw and never straight toward targetYaw.
     */
    var currentYaw: Float = 0f
        private set
    
    var rotationMode: RotationMode = RotationMode.VELOCITY_DIRECTION
    
    /**
     * Degrees-per-second cap on smoothTargetYaw; every setRotationExtraSmooth call overwrites it
     * with the speed it is given.
     */
    var targetYawRotationSpeed: Float = 800f
    
    /**
     * Half-life at full speed; calculateHalfLife blends from maxHalfLife at standstill toward this
     * value and never returns less than minHalfLife.
     */
    var baseHalfLife: Float = 0.2f
    var minHalfLife: Float = 0.02f
    
    /**
     * A view yaw speed at or above this reference multiplies the half-life by minViewSpeedFactor,
     * and slower view turning shrinks it proportionally less.
     */
    var referenceViewYawSpeed: Float = 300f
    var minViewSpeedFactor: Float = 0.333f
    
    var maxHalfLife: Float = 0.3f
    /**
     * When set and update also receives a gaitAmount, this curve replaces the speed-based base
     * half-life.
     */
    var gaitCurve: RotationGaitCurve? = null
    
    fun update(
        newTargetYaw: Float,
        deltaTime: Float,
        speedNorm: Float,
        viewYawSpeed: Float = 0f,
        gaitAmount: Float? = null,
        overrideHalfLife: Float? = null
    ) {
        // An explicit half-life bypasses calculateHalfLife entirely, including its minHalfLife
        // floor.
        val halfLife = overrideHalfLife ?: calculateHalfLife(speedNorm, viewYawSpeed, gaitAmount)
        setRotationExtraSmooth(newTargetYaw, deltaTime, halfLife, targetYawRotationSpeed, speedNorm, viewYawSpeed)
    }
    
    fun setTargetYaw(targetYaw: Float) {
        // Unwrapping against the previous target avoids a full-circle jump: previous 350 and new
        // -170 give 190.
        this.targetYaw = RotationMath.unwrapDegrees(targetYaw, this.targetYaw)
        // Snapping the smoothed target here removes the speed cap for callers that use this path.
        smoothTargetYaw = this.targetYaw
    }
    
    fun setTargetYawSmooth(targetYaw: Float, deltaTime: Float, rotationSpeed: Float) {
        this.targetYaw = RotationMath.unwrapDegrees(targetYaw, this.targetYaw)
        // At 800 deg/s and deltaTime 0.05, the smoothed target moves at most 40 degrees this
        // frame, so a 100-degree change takes three frames.
        smoothTargetYaw = interpolateAngleConstant(smoothTargetYaw, this.targetYaw, deltaTime, rotationSpeed)
    }
    
    fun setRotationSmooth(targetYaw: Float, deltaTime: Float, interpolationHalfLife: Float) {
        val oldCurrentYaw = currentYaw
        // Because setTargetYaw snaps smoothTargetYaw, the damper below effectively chases the raw
        // target.
        setTargetYaw(targetYaw)
        currentYaw = damperExactAngle(currentYaw, smoothTargetYaw, deltaTime, interpolationHalfLife)
        // The old-target defaults are read after the update, so this log shows identical old and
        // new targets.
        logLargeRotationStep(oldCurrentYaw, deltaTime, interpolationHalfLife)
    }
    
    fun setRotationExtraSmooth(
        targetYaw: Float,
        deltaTime: Float,
        interpolationHalfLife: Float,
        targetYawRotationSpeed: Float,
        speedNorm: Float = 0f,
        viewYawSpeed: Float = 0f
    ) {
        val oldCurrentYaw = currentYaw
        val oldTargetYaw = this.targetYaw
        val oldSmoothTargetYaw = smoothTargetYaw
        this.targetYawRotationSpeed = targetYawRotationSpeed
        setTargetYawSmooth(targetYaw, deltaTime, targetYawRotationSpeed)
        // This runs after setTargetYawSmooth, so damping aims at this frame's capped smoothed
        // value.
        currentYaw = damperExactAngle(currentYaw, smoothTargetYaw, deltaTime, interpolationHalfLife)
        logLargeRotationStep(
            oldCurrentYaw,
            deltaTime,
            interpolationHalfLife,
            oldTargetYaw,
            oldSmoothTargetYaw,
            speedNorm,
            viewYawSpeed
        )
    }
    
    fun syncCurrentYaw(yaw: Float) {
        // Only currentYaw changes; the target and smoothed target keep their values, so the next
        // update damps from here.
        currentYaw = wrapDegrees(yaw)
    }
    
    fun snapSmoothTargetToTarget() {
        smoothTargetYaw = targetYaw
    }
    
    fun setImmediate(yaw: Float) {
        val wrapped = wrapDegrees(yaw)
        targetYaw = wrapped
        smoothTargetYaw = wrapped
        currentYaw = wrapped
    }
    
    fun reset(yaw: Float) {
        setImmediate(yaw)
    }
    
    /**
     * Example without a gait curve: speedNorm 0.5 gives lerp(0.3, 0.2, 0.5) = 0.25, and
     * viewYawSpeed 150 against a reference of 300 gives a factor of about 0.667. The result is
     * about 0.167, which is above the 0.02 floor.
     */
    fun calculateHalfLife(speedNorm: Float, viewYawSpeed: Float, gaitAmount: Float? = null): Float {
        val baseLife = if (gaitCurve != null && gaitAmount != null) {
            gaitCurve!!.sample(gaitAmount)
        } else {
            val t = speedNorm.coerceIn(0f, 1f)
            lerp(maxHalfLife, baseHalfLife, t)
        }
        
        val viewFactor = if (viewYawSpeed > 0f) {
            val t = (viewYawSpeed / referenceViewYawSpeed).coerceIn(0f, 1f)
            lerp(1f, minViewSpeedFactor, t)
        } else {
            1f
        }
        
        return (baseLife * viewFactor).coerceAtLeast(minHalfLife)
    }

    private fun logLargeRotationStep(
        oldCurrentYaw: Float,
        deltaTime: Float,
        halfLife: Float,
        oldTargetYaw: Float = targetYaw,
        oldSmoothTargetYaw: Float = smoothTargetYaw,
        speedNorm: Float = 0f,
        viewYawSpeed: Float = 0f
    ) {
        // Flags a first move from near zero toward a target of 90 degrees or more in magnitude, as
        // well as any current-yaw step of 45 degrees or more measured the short way round.
        val jumpedFromZeroLike = abs(oldCurrentYaw) <= 5f && abs(targetYaw) >= 90f
        
        // The debug check comes first, so the wrapped difference and the formatting cost nothing
        // when debug logging is off.
        if (logger.isDebugEnabled && (jumpedFromZeroLike || abs(wrapDegrees(currentYaw - oldCurrentYaw)) >= 45f)) {
            logger.debug(
                "[RotationControllerUpdateDiag] oldTargetYaw={} newTargetYaw={} oldSmoothYaw={} newSmoothYaw={} oldCurrentYaw={} newCurrentYaw={} deltaTime={} speedNorm={} viewYawSpeed={} halfLife={}",
                fmt(oldTargetYaw),
                fmt(targetYaw),
                fmt(oldSmoothTargetYaw),
                fmt(smoothTargetYaw),
                fmt(oldCurrentYaw),
                fmt(currentYaw),
                fmt(deltaTime),
                fmt(speedNorm),
                fmt(viewYawSpeed),
                fmt(halfLife)
            )
        }
    }

    /**
     * Uses the JVM default format locale, so the decimal separator can vary.
     */
    private fun fmt(value: Float): String = String.format("%.4f", value)

    // First stack frame outside this class, skipping the immediate caller
    private fun callerFrame(): String {
        // Frames are matched by exact class name, so companion-object or lambda frames, whose
        // class names differ, are not skipped by dropWhile.
        return Throwable().stackTrace
            .dropWhile { it.className == RotationController::class.java.name }
            .drop(1)
            .firstOrNull()
            ?.let { frame -> "${frame.className}#${frame.methodName}:${frame.lineNumber}" }
            ?: "unknown"
    }
    
    companion object {
        /**
         * Natural log of 2; dividing it by the half-life gives a decay rate at which the remaining
         * gap halves every halfLife seconds.
         */
        private const val LN2: Float = 0.6931472f
        
        fun wrapDegrees(angle: Float): Float {
            // Kotlin's % keeps the sign of the dividend, so two corrections are enough to bring
            // any finite input into -180..180: 540 gives 180, and -200 gives 160.
            var result = angle % 360f
            if (result > 180f) result -= 360f
            if (result < -180f) result += 360f
            return result
        }
        
        fun lerp(a: Float, b: Float, t: Float): Float {
            return a + (b - a) * t
        }
        
        fun interpolateAngleConstant(from: Float, to: Float, deltaTime: Float, maxSpeed: Float): Float {
            val delta = wrapDegrees(to - from)
            val maxStep = maxSpeed * deltaTime
            // When the target is within reach, to is returned as given and unwrapped, so a
            // continuous target passes through unchanged; otherwise the result is wrapped.
            return if (abs(delta) <= maxStep) to else wrapDegrees(from + sign(delta) * maxStep)
        }
        
        fun damperExactAngle(current: Float, target: Float, deltaTime: Float, halfLife: Float): Float {
            val delta = wrapDegrees(target - current)
            // A zero or negative half-life, or a gap under 0.001 degrees, snaps straight to
            // target, which is then returned without wrapping.
            if (halfLife <= 0f || abs(delta) < 0.001f) return target
            val k = LN2 / halfLife
            // With halfLife 0.2 and deltaTime 0.2 the factor is 0.5, so a 90-degree gap closes by
            // 45 degrees. Two frames of 0.1 give the same total, since each contributes sqrt(0.5).
            val factor = Math.exp((-k * deltaTime).toDouble()).toFloat()
            val newValue = current + delta * (1f - factor)
            return wrapDegrees(newValue)
        }
    }
}
