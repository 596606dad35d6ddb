package cn.velvatec.animation.ik.virtual

import net.minecraft.world.phys.Vec3
import kotlin.math.abs

object VirtualIkMath {
    private const val EPSILON = 1.0e-8

    /** [v] scaled to length one, or null when it is too short or not finite. */
    fun safeNormalize(v: Vec3): Vec3? {
        val length = v.length()
        // isFinite also rejects NaN, since NaN < EPSILON is false.
        if (!length.isFinite() || length < EPSILON) return null
        return Vec3(v.x / length, v.y / length, v.z / length)
    }

    /** Some unit vector perpendicular to [v]: crossed with whichever axis is least aligned with it. */
    fun orthogonalFallback(v: Vec3): Vec3 {
        val axis = when {
            abs(v.x) <= abs(v.y) && abs(v.x) <= abs(v.z) -> Vec3(1.0, 0.0, 0.0)
            abs(v.y) <= abs(v.z) -> Vec3(0.0, 1.0, 0.0)
            else -> Vec3(0.0, 0.0, 1.0)
        }
        // When [v] itself is too short or not finite, the cross product fails too and +Y is
        // returned, which is then not perpendicular to [v].
        return safeNormalize(v.cross(axis)) ?: Vec3(0.0, 1.0, 0.0)
    }
}
