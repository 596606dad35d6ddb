package cn.velvatec.animation.vanilla

import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * Aims the head: the look rotation is applied in the reference frame (the body), on top of the
 * head's animated rotation, and the parent chain's world rotation is taken back out so the result
 * is the head's local rotation.
 */
internal object VanillaHeadAimSolver {
    /** [combinedLocalRotation]: the head's local rotation; [desiredWorldRotation]: where it aims. */
    data class Result(
        val combinedLocalRotation: Quaternionf,
        val desiredWorldRotation: Quaternionf,
    )

    /**
     * [maxYawRad], when given, limits the yaw of the look rotation to ±maxYawRad before it is
     * applied.
     */
    fun solve(
        currentAnimationOriginRotation: Quaternionf,
        parentWorldRotation: Quaternionf,
        referenceWorldRotation: Quaternionf,
        desiredLocalRotation: Quaternionf,
        maxYawRad: Float?,
    ): Result {
        val look = if (maxYawRad != null && maxYawRad.isFinite()) clampYaw(desiredLocalRotation, maxYawRad) else Quaternionf(desiredLocalRotation)
        /**
         * The order is fixed: the look is applied in the body's frame, and the animated rotation
         * last, on the aimed head.
         */
        val desiredWorld = Quaternionf(referenceWorldRotation).mul(look).mul(currentAnimationOriginRotation)
        /**
         * Taking out the parent's world rotation leaves the head's local rotation; the copies keep
         * the inputs unchanged.
         */
        val local = Quaternionf(parentWorldRotation).invert().mul(desiredWorld).normalize()
        return Result(local, desiredWorld)
    }

    private fun clampYaw(rotation: Quaternionf, maxYawRad: Float): Quaternionf {
        val angles = Quaternionf(rotation).getEulerAnglesYXZ(Vector3f())
        val limit = kotlin.math.abs(maxYawRad)
        // Only the YXZ yaw is clamped, so pitch and roll pass through unchanged.
        return Quaternionf().rotationYXZ(angles.y.coerceIn(-limit, limit), angles.x, angles.z)
    }
}
