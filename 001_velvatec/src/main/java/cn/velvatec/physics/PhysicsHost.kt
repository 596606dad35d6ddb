/*
 * Exposes a physics level and a mutable map of collision objects keyed by name, where a lookup
 * returns null for an unknown name.
 */
package cn.velvatec.physics

import cn.velvatec.physics.level.PhysicsLevel

import com.jme3.bullet.collision.PhysicsCollisionObject

interface PhysicsHost {
    val physicsLevel: PhysicsLevel

    val allPhysicsBodies: MutableMap<String, PhysicsCollisionObject>

    fun getPhysicsBody(name: String): PhysicsCollisionObject? {
        return allPhysicsBodies[name]
    }
}
