package cn.velvatec.tools.util.math

import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.joml.Vector3f
import kotlin.math.PI
import kotlin.math.abs

/**
 * Angle helpers. Yaw helpers work in degrees; Euler rotations are in radians with x pitch, y yaw,
 * z roll, applied in the Z-Y-X order the model bones use.
 */
object RotationMath {
    /** Wraps an angle into [-180, 180). */
    fun wrapDegrees(degrees: Float): Float {
        // Kotlin's % keeps the sign of the dividend. -190 gives -190 then 170, and 540 gives 180
        // then -180.
        var wrapped = degrees % 360f
        if (wrapped >= 180f) wrapped -= 360f
        if (wrapped < -180f) wrapped += 360f
        return wrapped
    }

    /**
     * Same wrapping as the Float version, in double precision.
     */
    fun wrapDegrees(degrees: Double): Double {
        var wrapped = degrees % 360.0
        if (wrapped >= 180.0) wrapped -= 360.0
        if (wrapped < -180.0) wrapped += 360.0
        return wrapped
    }

    /** Shifts an angle by whole turns so it lies within half a turn of the reference. */
    fun unwrapDegrees(degrees: Float, reference: Float): Float = reference + wrapDegrees(degrees - reference)

    /**
     * Example: degrees 350 with reference 10 gives 10 + wrap(340) = -10.
     */
    fun unwrapDegrees(degrees: Double, reference: Double): Double = reference + wrapDegrees(degrees - reference)

    /** Signed shortest turn from one angle to another, in degrees. */
    fun angleDelta(from: Float, to: Float): Float = wrapDegrees(to - from)

    /**
     * Always in [0, 180].
     */
    fun absAngleDelta(from: Float, to: Float): Float = abs(angleDelta(from, to))

    /** Signed shortest turn from one angle to another, in radians. */
    fun angleDeltaRad(from: Double, to: Double): Double {
        // Example: from 0.1 to 6.2 gives 6.1, which is at least PI, so 6.1 - 2PI is about -0.18.
        var delta = (to - from) % (2 * PI)
        if (delta >= PI) delta -= 2 * PI
        if (delta < -PI) delta += 2 * PI
        return delta
    }

    /**
     * JOML takes the Z angle first, so roll, yaw and pitch go to z, y and x.
     */
    fun eulerToQuaternionRad(pitch: Float, yaw: Float, roll: Float): Quaternionf =
        Quaternionf().rotationZYX(roll, yaw, pitch)

    fun eulerToQuaternion(euler: Vec3): Quaternionf =
        eulerToQuaternionRad(euler.x.toFloat(), euler.y.toFloat(), euler.z.toFloat())

    /**
     * Reads back the same axes eulerToQuaternion takes: x pitch, y yaw, z roll.
     */
    fun quaternionToEuler(rotation: Quaternionf): Vec3 {
        val euler = rotation.getEulerAnglesZYX(Vector3f())
        return Vec3(euler.x.toDouble(), euler.y.toDouble(), euler.z.toDouble())
    }
}
