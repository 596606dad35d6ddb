/*
 * Immutable three-float vector mirroring jME's Vector3f. from and toVector3f copy components each
 * way, so no jME vector is shared.
 */
package cn.velvatec.physics.query

import com.jme3.math.Vector3f

data class PhysicsQueryVector3(val x: Float, val y: Float, val z: Float) {
    fun toVector3f(): Vector3f = Vector3f(x, y, z)

    companion object {
        val ZERO: PhysicsQueryVector3 = PhysicsQueryVector3(0f, 0f, 0f)
        val ONE: PhysicsQueryVector3 = PhysicsQueryVector3(1f, 1f, 1f)

        fun from(vector: Vector3f) = PhysicsQueryVector3(vector.x, vector.y, vector.z)
    }
}
