/*
 * Builds a jME Transform from the plain transform data, copying translation and the x, y, z, w
 * rotation.
 */
@file:JvmName("PhysicsQueryShapeCodecKt")

package cn.velvatec.physics.query

import com.jme3.math.Quaternion
import com.jme3.math.Transform

fun PhysicsQueryTransform.toTransform(): Transform {
    return Transform(
        translation.toVector3f(),
        Quaternion(
            rotation.x,
            rotation.y,
            rotation.z,
            rotation.w,
        ),
    )
}
