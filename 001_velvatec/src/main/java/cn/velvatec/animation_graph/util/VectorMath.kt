/*
 * Stateless vector helpers built on Minecraft Vec3 and JOML Quaternionf for plane intersection and
 * projection, rotation between directions, guarded normalization, interpolation and flattening a
 * direction onto a floor plane. Degenerate input returns an input or a fallback instead of
 * throwing, with EPSILON as the threshold in most checks.
 */
package cn.velvatec.animation_graph.util

import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.joml.Vector3f
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sqrt

object VectorMath {
    const val EPSILON = 1e-6

    fun linePlaneIntersection(
        lineStart: Vec3,
        lineDir: Vec3,
        planePoint: Vec3,
        planeNormal: Vec3
    ): Vec3 {
        // Solves for the t at which lineStart + t·lineDir lies on the plane; a near-zero denom
        // means the line is parallel and lineStart is returned. Example: start (0,5,0), dir
        // (0,-1,0), plane through the origin with normal (0,1,0) gives denom -1, t 5 and the point
        // (0,0,0).
        val denom = planeNormal.dot(lineDir)
        if (abs(denom) < EPSILON) return lineStart
        val t = planeNormal.dot(planePoint.subtract(lineStart)) / denom
        return lineStart.add(lineDir.scale(t))
    }

    fun linePlaneIntersectionUE(
        lineStart: Vec3,
        lineEnd: Vec3,
        planePoint: Vec3,
        planeNormal: Vec3
    ): Vec3 {
        // Uses end minus start as the direction, so t=1 is lineEnd; the result is not clamped to
        // the segment.
        val lineDir = lineEnd.subtract(lineStart)
        return linePlaneIntersection(lineStart, lineDir, planePoint, planeNormal)
    }

    fun pointPlaneProject(point: Vec3, planeOrigin: Vec3, planeNormal: Vec3): Vec3 {
        // dist is the signed distance when planeNormal has unit length. Example: point (0,3,0),
        // origin zero, normal (0,1,0) gives dist 3 and the point (0,0,0).
        val dist = (point.subtract(planeOrigin)).dot(planeNormal)
        return point.subtract(planeNormal.scale(dist)) // SUBTRACT, not ADD
    }

    fun pointPlaneDistance(point: Vec3, planeOrigin: Vec3, planeNormal: Vec3): Double {
        return planeNormal.dot(point.subtract(planeOrigin))
    }

    fun findRotationBetweenVectors(from: Vec3, to: Vec3): Quaternionf {
        // The dot is treated as a cosine, so both inputs are expected to be unit length. For
        // opposite vectors, the rotation is 180° about an axis perpendicular to from, built by
        // crossing with X, or with Y when from lies along X.
        val dot = from.dot(to).toFloat()
        if (dot > 0.9999f) return Quaternionf()
        if (dot < -0.9999f) {
            val axis = Vec3(1.0, 0.0, 0.0).cross(from).let {
                if (it.lengthSqr() < EPSILON) Vec3(0.0, 1.0, 0.0).cross(from) else it
            }.normalize()
            return Quaternionf().setAngleAxis(PI.toFloat(), axis.x.toFloat(), axis.y.toFloat(), axis.z.toFloat())
        }
        val axis = from.cross(to)
        // Half-angle form: w = s/2 = cos(θ/2) and xyz = axis/s; normalize absorbs rounding.
        val s = sqrt(2.0 * (1.0 + dot)).toFloat()
        return Quaternionf((axis.x / s).toFloat(), (axis.y / s).toFloat(), (axis.z / s).toFloat(), s/2f).normalize()
    }

    fun rotateVector(q: Quaternionf, v: Vec3): Vec3 {
        // The rotation runs in float precision, so the returned components are rounded to float.
        val qv = Vector3f(v.x.toFloat(), v.y.toFloat(), v.z.toFloat())
        q.transform(qv)
        return Vec3(qv.x.toDouble(), qv.y.toDouble(), qv.z.toDouble())
    }

    fun safeNormalize(v: Vec3, fallback: Vec3 = Vec3.ZERO): Vec3 {
        val lenSq = v.lengthSqr()
        // A squared length below 1e-12, meaning a length under 1e-6, returns fallback.
        if (lenSq < 1e-12) return fallback
        return v.normalize()
    }

    fun distance(a: Vec3, b: Vec3): Double = a.distanceTo(b)

    fun distanceSquared(a: Vec3, b: Vec3): Double = a.distanceToSqr(b)

    /**
     * t is not clamped, so values outside 0..1 extrapolate.
     */
    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    fun lerp(a: Vec3, b: Vec3, t: Double): Vec3 = Vec3(
        a.x + (b.x - a.x) * t,
        a.y + (b.y - a.y) * t,
        a.z + (b.z - a.z) * t
    )

    // 方向向量沿地面法线重定向
    // 算法: dir=direction, proj=floorNormal×dir, dir=proj×floorNormal → 沿地面重定向
    fun orientDirectionByFloorNormal(direction: Vec3, floorNormal: Vec3): Vec3 {
        // Removes the normal's component. Example: direction (1,1,0), normal (0,1,0) gives axis
        // (0,0,-1), then newDir (1,0,0). A direction parallel to the normal, or zero, comes back
        // unchanged.
        val axis = floorNormal.cross(direction)
        if (axis.lengthSqr() < EPSILON) return direction
        val newDir = axis.cross(floorNormal)
        return safeNormalize(newDir, direction)
    }
}
