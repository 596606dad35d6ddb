package cn.velvatec.tools.util.math

import net.minecraft.world.phys.Vec3

/** Vector helpers for foot placement and stride warping. */
object VectorMath {
    /**
     * Below this length a vector counts as having no direction.
     */
    private const val EPSILON = 1.0e-8

    /** The unit vector, or the fallback when the vector is too short to have a direction. */
    fun safeNormalize(vector: Vec3, fallback: Vec3 = Vec3.ZERO): Vec3 {
        val length = vector.length()
        return if (length < EPSILON) fallback else vector.scale(1.0 / length)
    }

    /** Projects a point onto the plane through the origin with the given normal. */
    fun pointPlaneProject(point: Vec3, planeOrigin: Vec3, planeNormal: Vec3): Vec3 {
        // A zero normal normalizes to ZERO, so distance is 0 and the point comes back unchanged.
        val normal = safeNormalize(planeNormal)
        val distance = point.subtract(planeOrigin).dot(normal)
        return point.subtract(normal.scale(distance))
    }

    /**
     * Lays a direction onto the floor with the given normal, keeping its length, so a stride
     * follows a slope instead of cutting into it.
     */
    fun orientDirectionByFloorNormal(direction: Vec3, floorNormal: Vec3): Vec3 {
        val normal = safeNormalize(floorNormal)
        // A zero normal leaves the direction as it was.
        if (normal == Vec3.ZERO) return direction
        val along = direction.subtract(normal.scale(direction.dot(normal)))
        // A direction parallel to the normal has no part along the floor, and then the direction
        // itself is kept.
        return safeNormalize(along, direction).scale(direction.length())
    }

    /**
     * progress is not clamped, so values outside 0..1 extrapolate.
     */
    fun lerp(from: Vec3, to: Vec3, progress: Double): Vec3 = Vec3(
        from.x + (to.x - from.x) * progress,
        from.y + (to.y - from.y) * progress,
        from.z + (to.z - from.z) * progress,
    )
}
