@file:JvmName("MathConversions")

package cn.velvatec.tools.util.math

import com.jme3.bounding.BoundingBox
import com.jme3.math.Quaternion
import com.jme3.math.Transform
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3d
import org.joml.Vector3f

/**
 * float to double is exact. The reverse in toVector3f rounds to float precision.
 */
fun Vector3f.toVec3(): Vec3 = Vec3(x.toDouble(), y.toDouble(), z.toDouble())

fun Vector3d.toVec3(): Vec3 = Vec3(x, y, z)

fun com.jme3.math.Vector3f.toVec3(): Vec3 = Vec3(x.toDouble(), y.toDouble(), z.toDouble())

fun Vec3.toVector3f(): Vector3f = Vector3f(x.toFloat(), y.toFloat(), z.toFloat())

fun toRadians(degrees: Float): Float = Math.toRadians(degrees.toDouble()).toFloat()

/** Euler angles in radians (x pitch, y yaw, z roll), in the Z-Y-X order the model bones use. */
fun Quaternionf.toEuler(): Vector3f = getEulerAnglesZYX(Vector3f())

/**
 * The extension above compiles to the same static toEuler(Quaternionf), so this needs its own JVM
 * name.
 */
@JvmName("eulerOf")
fun toEuler(rotation: Quaternionf): Vector3f = rotation.toEuler()

fun Quaternionf.toBQuaternion(): Quaternion = Quaternion(x, y, z, w)

fun Quaternion.toQuaternionf(): Quaternionf = Quaternionf(getX(), getY(), getZ(), getW())

fun BoundingBox.toAABB(): AABB {
    // A null store makes the physics engine return a fresh vector.
    val min = getMin(null)
    val max = getMax(null)
    return AABB(min.x.toDouble(), min.y.toDouble(), min.z.toDouble(), max.x.toDouble(), max.y.toDouble(), max.z.toDouble())
}

/** Copies a physics-engine matrix, which is row-major, into a JOML matrix. */
fun com.jme3.math.Matrix4f.toMatrix4f(): Matrix4f = Matrix4f(
    m00, m10, m20, m30,
    m01, m11, m21, m31,
    m02, m12, m22, m32,
    m03, m13, m23, m33,
)

/** Blends two physics transforms: translation and scale linearly, rotation spherically. */
fun lerp(from: Transform, to: Transform, progress: Float): Transform {
    // progress 0 gives from and 1 gives to. Values outside that range extrapolate.
    fun mix(a: com.jme3.math.Vector3f, b: com.jme3.math.Vector3f) = com.jme3.math.Vector3f(
        a.x + (b.x - a.x) * progress,
        a.y + (b.y - a.y) * progress,
        a.z + (b.z - a.z) * progress,
    )
    // The physics quaternions are converted to JOML for slerp, and the result is converted back
    // for the Transform.
    val rotation = from.rotation.toQuaternionf().slerp(to.rotation.toQuaternionf(), progress)
    return Transform(mix(from.translation, to.translation), rotation.toBQuaternion(), mix(from.scale, to.scale))
}

/** Blends two Euler rotations (radians) per axis along the shorter way round. */
fun rotLerp(from: Vec3, to: Vec3, progress: Double): Vec3 = Vec3(
    from.x + RotationMath.angleDeltaRad(from.x, to.x) * progress,
    from.y + RotationMath.angleDeltaRad(from.y, to.y) * progress,
    from.z + RotationMath.angleDeltaRad(from.z, to.z) * progress,
)
