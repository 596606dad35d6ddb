package cn.velvatec.animation.vanilla

import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.joml.Vector3f
import kotlin.math.PI

/**
 * Blends the head's view rotation with its animated rotation. Rotations are Euler angles in
 * radians applied Z, then Y, then X, as the model's bones are.
 */
internal object VanillaHeadLookRotationBlend {
    private const val TWO_PI = PI * 2.0

    /** A non-finite weight counts as 0; any other is clamped to [0, 1]. */
    fun sanitizeWeight(weight: Float): Float = if (weight.isFinite()) weight.coerceIn(0.0f, 1.0f) else 0.0f

    /** Spherical blend from the view rotation (weight 0) to the animation rotation (weight 1). */
    fun blendQuaternion(viewRotation: Vec3, animationRotation: Vec3, animationWeight: Float): Quaternionf {
        val view = toQuaternion(viewRotation)
        val animation = toQuaternion(animationRotation)
        return view.slerp(animation, sanitizeWeight(animationWeight))
    }

    /**
     * Of the two Euler triples that describe [orientation], each shifted by whole turns towards
     * [referenceRotation], returns the one closest to the reference.
     */
    fun closestEquivalentEuler(orientation: Quaternionf, referenceRotation: Vec3): Vec3 {
        // Works on a normalized copy, so the caller's quaternion is left as it was.
        val angles = Quaternionf(orientation).normalize().getEulerAnglesZYX(Vector3f())
        val first = unwrapNear(angles.x.toDouble(), angles.y.toDouble(), angles.z.toDouble(), referenceRotation)
        // The same rotation as (x, y, z) in Z, Y, X order, reached the other way round; for
        // example y = 0.3 becomes π − 0.3 ≈ 2.84, with x and z each turned by half a turn.
        val second = unwrapNear(angles.x + PI, PI - angles.y, angles.z + PI, referenceRotation)
        return if (first.distanceToSqr(referenceRotation) <= second.distanceToSqr(referenceRotation)) first else second
    }

    /**
     * rotateZYX takes the angles as (z, y, x), so the Vec3 components are passed in reverse.
     */
    private fun toQuaternion(rotation: Vec3): Quaternionf =
        Quaternionf().rotateZYX(rotation.z.toFloat(), rotation.y.toFloat(), rotation.x.toFloat())

    private fun unwrapNear(x: Double, y: Double, z: Double, reference: Vec3): Vec3 =
        Vec3(unwrapAngle(x, reference.x), unwrapAngle(y, reference.y), unwrapAngle(z, reference.z))

    private fun unwrapAngle(value: Double, reference: Double): Double {
        // A non-finite reference gives no whole turn to round to, so the value is kept unshifted.
        if (!reference.isFinite()) return value
        // Adds the whole turns that bring the value nearest the reference; value 0.1 and reference
        // 6.4 give round(6.3 / 2π) = 1, so 0.1 + 2π ≈ 6.38.
        return value + Math.round((reference - value) / TWO_PI) * TWO_PI
    }
}
