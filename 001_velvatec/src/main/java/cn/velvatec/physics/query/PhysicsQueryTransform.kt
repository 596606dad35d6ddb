/*
 * Plain translation-plus-rotation data. from copies a jME Transform's translation and the four
 * quaternion components into immutable values. toTransform in the codec's extension file reverses
 * this, using the same x, y, z, w order.
 */
package cn.velvatec.physics.query

import com.jme3.math.Transform

data class PhysicsQueryTransform(val translation: PhysicsQueryVector3, val rotation: PhysicsQueryQuaternion) {
    companion object {
        fun from(transform: Transform): PhysicsQueryTransform {
            val rotation = transform.rotation
            val translation = transform.translation
            return PhysicsQueryTransform(
                translation = PhysicsQueryVector3.from(translation),
                rotation = PhysicsQueryQuaternion(
                    rotation.x,
                    rotation.y,
                    rotation.z,
                    rotation.w
                ),
            )
        }
    }
}
