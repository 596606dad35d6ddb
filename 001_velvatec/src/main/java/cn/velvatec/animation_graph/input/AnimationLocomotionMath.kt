/*
 * Converts between player movement input, world yaw angles and per-entity local forward/left axes
 * for animation locomotion, using Minecraft's yaw convention (0° faces +Z, +X at -90°).
 * inputYawFromLocalAxes and localAxesFromWorldYaw are inverse directions of the same mapping, with
 * atan2(-left, forward) going one way and cos/-sin coming back. actualVelocityAxes reuses
 * movementYawFromVelocity and localAxesFromWorldYaw, then scales by actualHorizontalSpeedRatio, so
 * measured displacement yields axes in the same shape as input axes. Every function guards
 * near-zero or non-finite values by returning null or zero axes.
 */
package cn.velvatec.animation_graph.input

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import net.minecraft.util.Mth
import net.minecraft.world.phys.Vec3

object AnimationLocomotionMath {
    private const val EPSILON = 0.0001f

    /**
     * Diagonal input (1, 1) has length √2, clamped to 1, so sprinting yields 1.5 rather than about
     * 2.1.
     */
    fun speedFromInput(forwardAxis: Float, leftAxis: Float, sprinting: Boolean): Float {
        val length = sqrt(forwardAxis * forwardAxis + leftAxis * leftAxis).coerceIn(0.0f, 1.0f)
        return if (sprinting) (length * 1.5f).coerceAtMost(1.5f) else length
    }

    fun inputYawFromLocalAxes(
        baseYawDeg: Float,
        forwardAxis: Float,
        leftAxis: Float,
    ): Float? {
        val magnitude = sqrt(forwardAxis * forwardAxis + leftAxis * leftAxis)
        if (magnitude <= EPSILON) {
            return null
        }
        // Forward-only input gives 0°, and pure left (leftAxis 1) gives -90°, before adding the
        // base yaw.
        val localDegrees = Math.toDegrees(atan2(-leftAxis.toDouble(), forwardAxis.toDouble())).toFloat()
        return Mth.wrapDegrees(baseYawDeg + localDegrees)
    }

    fun localAxesFromWorldYaw(
        baseYawDeg: Float,
        inputYawDeg: Float,
        magnitude: Float,
    ): LocalLocomotionAxes {
        val finiteMagnitude = magnitude.takeIf { it.isFinite() } ?: 0.0f
        // Allows up to a full diagonal input (sqrt(2)).
        val clampedMagnitude = finiteMagnitude.coerceIn(0.0f, 1.4142135f)
        if (clampedMagnitude <= EPSILON) {
            return LocalLocomotionAxes(0.0f, 0.0f)
        }
        // The yaw offset is wrapped first, so an input of 170° against a base of -170° is treated
        // as -20°, not 340°.
        val localRadians = Math.toRadians(Mth.wrapDegrees(inputYawDeg - baseYawDeg).toDouble())
        val forward = (cos(localRadians) * clampedMagnitude).toFloat()
        val left = (-sin(localRadians) * clampedMagnitude).toFloat()
        val maxAxis = max(abs(forward), abs(left))
        // The axes are rescaled so the larger one is at most 1: 45° with magnitude √2 gives
        // exactly (1, -1), and 30° with √2 gives about (1.22, -0.71), scaled to about (1, -0.58).
        val normalize = if (maxAxis > 1.0f) 1.0f / maxAxis else 1.0f
        return LocalLocomotionAxes(forward * normalize, left * normalize)
    }

    fun movementYawFromVelocity(velocity: Vec3): Float? {
        val horizontalLengthSquared = velocity.x * velocity.x + velocity.z * velocity.z
        // This threshold on squared length means horizontal speeds below about 1e-4 count as no
        // movement.
        if (horizontalLengthSquared <= 1.0e-8f) {
            return null
        }
        return Mth.wrapDegrees(Math.toDegrees(atan2(-velocity.x, velocity.z)).toFloat())
    }

    fun actualVelocityAxes(
        displacement: Vec3,
        referenceYawDeg: Float,
        normalizer: Float,
    ): LocalLocomotionAxes {
        val speedRatio = actualHorizontalSpeedRatio(displacement, normalizer)
        if (speedRatio <= EPSILON) {
            return LocalLocomotionAxes(0.0f, 0.0f)
        }

        val movementYawDeg = movementYawFromVelocity(displacement)
        if (movementYawDeg != null) {
            val axes = localAxesFromWorldYaw(referenceYawDeg, movementYawDeg, 1.0f)
            val maxAxis = max(abs(axes.forward), abs(axes.left))
            if (maxAxis <= EPSILON) {
                return LocalLocomotionAxes(0.0f, 0.0f)
            }
            // The dominant axis is stretched to 1 before scaling: at 45° the unit axes (0.707,
            // -0.707) become (1, -1), and a speed ratio of 0.5 gives (0.5, -0.5).
            return LocalLocomotionAxes(
                forward = (axes.forward / maxAxis) * speedRatio,
                left = (axes.left / maxAxis) * speedRatio,
            )
        }
        return LocalLocomotionAxes(0.0f, 0.0f)
    }

    fun actualHorizontalSpeedRatio(
        displacement: Vec3,
        normalizer: Float,
    ): Float {
        val horizontalSpeed = sqrt(displacement.x * displacement.x + displacement.z * displacement.z).toFloat()
        // A NaN, infinite, zero or negative normalizer falls back to EPSILON. Tiny movements then
        // saturate to a ratio of 1.
        val safeNormalizer = normalizer.takeIf { it.isFinite() }?.coerceAtLeast(EPSILON) ?: EPSILON
        val ratio = horizontalSpeed / safeNormalizer
        return ratio.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.0f
    }

    fun targetHeightPitchDeg(ownerCenter: Vec3, targetCenter: Vec3): Float {
        val delta = targetCenter.subtract(ownerCenter)
        val horizontalDistance = sqrt(delta.x * delta.x + delta.z * delta.z).coerceAtLeast(1.0e-6)
        // The sign is negated to match Minecraft pitch, so a target above gives a negative angle,
        // and one straight overhead gives about -90°.
        return Math.toDegrees(-atan2(delta.y, horizontalDistance)).toFloat()
    }
}
