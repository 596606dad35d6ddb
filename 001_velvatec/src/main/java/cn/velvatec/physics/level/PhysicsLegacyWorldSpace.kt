/*
 * Acts as a Bullet soft-body space with a DBVT broadphase that hands pair filtering and contact
 * processing to PhysicsWorldCallbacks. Add and remove calls are wrapped with hooks, while the raw
 * variants skip those hooks. As a PhysicsWorldDelegate, it returns itself as its space.
 */
package cn.velvatec.physics.level

import com.jme3.bullet.CollisionConfiguration
import com.jme3.bullet.PhysicsSoftSpace
import com.jme3.bullet.PhysicsSpace
import com.jme3.bullet.collision.PhysicsCollisionObject

/**
 * Soft-body physics space that forwards collision checks, contacts and add/remove events to [PhysicsWorldCallbacks].
 */
internal class PhysicsLegacyWorldSpace(level: PhysicsLevel, private val callbacks: PhysicsWorldCallbacks) :
    PhysicsSoftSpace(WORLD_MIN, WORLD_MAX, PhysicsSpace.BroadphaseType.DBVT, CollisionConfiguration(8192, 0)), PhysicsWorldDelegate {
    init {
        // Runs after the superclass has built the space, so the configuration is in place before
        // any object is added.
        configurePhysicsWorldSpace(this, level)
    }

    override val space: PhysicsSpace get() = this

    override fun needsCollision(pcoA: PhysicsCollisionObject, pcoB: PhysicsCollisionObject): Boolean =
        callbacks.needsCollision(pcoA, pcoB)

    override fun onContactProcessed(pcoA: PhysicsCollisionObject, pcoB: PhysicsCollisionObject, manifoldPointId: Long) {
        callbacks.onContactProcessed(pcoA, pcoB, manifoldPointId)
    }

    override fun addCollisionObject(pco: PhysicsCollisionObject) {
        super.addCollisionObject(pco)
        // afterAdd fires only once the object is in the space.
        callbacks.afterAdd(pco)
    }

    override fun removeCollisionObject(pco: PhysicsCollisionObject) {
        // beforeRemove sees the object still present, and afterRemove gets no object.
        callbacks.beforeRemove(pco)
        super.removeCollisionObject(pco)
        callbacks.afterRemove()
    }

    /**
     * Calls the superclass directly, so the add/remove callbacks never fire for raw adds.
     */
    override fun rawAddCollisionObject(pco: PhysicsCollisionObject) {
        super.addCollisionObject(pco)
    }

    override fun rawRemoveCollisionObject(pco: PhysicsCollisionObject) {
        super.removeCollisionObject(pco)
    }
}
