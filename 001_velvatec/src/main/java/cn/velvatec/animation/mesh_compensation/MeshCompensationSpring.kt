/*
 * Advances a vertical offset one step as a damped spring pulled toward zero, solved implicitly so
 * large steps stay stable, and keeps it between minus maxOffset and zero, stopping the velocity at
 * either edge.
 */
package cn.velvatec.animation.mesh_compensation

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal object MeshCompensationSpring {

    internal data class Output(
        val offsetY: Double,
        val velY: Double,
    )

    fun step(
        offsetY: Double,
        velY: Double,
        freqHz: Double,
        damping: Double,
        dtSeconds: Double,
        maxOffset: Double,
    ): Output {
        if (dtSeconds <= 0.0) {
            return Output(offsetY = clamp(offsetY, maxOffset), velY = 0.0)
        }
        if (freqHz <= 1.0e-9 || maxOffset <= 0.0) {
            return Output(offsetY = 0.0, velY = 0.0)
        }

        val omega = 2.0 * Math.PI * freqHz
        val a = 1.0 + 2.0 * dtSeconds * damping * omega
        val b = dtSeconds * (omega * omega)
        val c = dtSeconds * b

        val invDet = 1.0 / (a + c)

        /**
         * Backward Euler solved in closed form: with 1 Hz, damping 1, dt 0.05, offset -0.1 and no
         * velocity, newY is about -0.0943 and newV about 0.114.
         */
        var newY = (a * offsetY + dtSeconds * velY) * invDet
        var newV = (-b * newY + velY) / a

        val clamped = clamp(newY, maxOffset)
        if (!nearlyEqual(clamped, newY)) {
            newY = clamped
            newV = 0.0
        } else {
            // Velocity that points past the zero top or the lower limit is dropped, so the offset
            // rests there.
            if (newY >= -1.0e-12 && newV > 0.0) newV = 0.0
            if (newY <= -maxOffset + 1.0e-12 && newV < 0.0) newV = 0.0
        }

        return Output(offsetY = newY, velY = newV)
    }

    private fun clamp(value: Double, maxOffset: Double): Double {
        return min(0.0, max(-maxOffset, value))
    }

    private fun nearlyEqual(a: Double, b: Double, eps: Double = 1.0e-12): Boolean {
        return abs(a - b) <= eps
    }
}
