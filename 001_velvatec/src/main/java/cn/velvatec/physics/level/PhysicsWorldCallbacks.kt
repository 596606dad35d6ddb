/*
 * Hooks the world space calls to filter collision pairs, report processed contacts, and announce
 * object adds and removes.
 */
package cn.velvatec.physics.level

import com.jme3.bullet.collision.PhysicsCollisionObject

internal interface PhysicsWorldCallbacks {
    fun needsCollision(pcoA: PhysicsCollisionObject, pcoB: PhysicsCollisionObject): Boolean
    fun onContactProcessed(pcoA: PhysicsCollisionObject, pcoB: PhysicsCollisionObject, manifoldPointId: Long)
    fun afterAdd(pco: PhysicsCollisionObject)
    fun beforeRemove(pco: PhysicsCollisionObject)
    fun afterRemove()
}
