/*
 * Collects stateless helpers for angles in degrees: wrapping into -180..180, unwrapping against a
 * reference to keep a continuous value, constant-speed and exponential-damping steps toward a
 * target, and signed or absolute shortest differences.
 */
package cn.velvatec.animation.rotation

import kotlin.math.abs
import kotlin.math.sign

object RotationMath {
    fun wrapDegrees(angle: Float): Float {
        var result = angle % 360f
        if (result > 180f) result -= 360f
        if (result < -180f) result += 360f
        return result
    }
    
    fun unwrapDegrees(angle: Float, reference: Float): Float {
        // Adds the shortest signed offset to the reference, so the result lies within 180 degrees
        // of it: reference 10 and angle 350 give -10.
        return reference + wrapDegrees(angle - reference)
    }

    fun lerp(a: Float, b: Float, t: Float): Float {
        return a + (b - a) * t
    }
    
    fun interpolateAngleConstant(from: Float, to: Float, deltaTime: Float, maxSpeed: Float): Float {
        val delta = wrapDegrees(to - from)
        val maxStep = maxSpeed * deltaTime

        return if (abs(delta) <= maxStep) {
            // Unlike the controller's companion version, a reached target is returned wrapped.
            wrapDegrees(to)
        } else {
            wrapDegrees(from + sign(delta) * maxStep)
        }
    }

    fun damperExactAngle(current: Float, target: Float, deltaTime: Float, halfLife: Float): Float {
        val delta = wrapDegrees(target - current)
        // A non-positive half-life snaps to the wrapped target. There is no small-gap cutoff here,
        // so tiny gaps still decay gradually.
        if (halfLife <= 0f) return wrapDegrees(target)

        val k = Math.log(2.0).toFloat() / halfLife
        val factor = Math.exp((-k * deltaTime).toDouble()).toFloat()
        val newValue = current + delta * (1f - factor)

        return wrapDegrees(newValue)
    }
    
    fun angleDelta(from: Float, to: Float): Float {
        // Signed shortest turn between the two angles: from 170 to -170 gives 20.
        return wrapDegrees(to - from)
    }
    
    fun absAngleDelta(from: Float, to: Float): Float {
        return abs(angleDelta(from, to))
    }
}
