/*
 * Runs a multithreaded Bullet PhysicsSpace with the DBVT broadphase over WORLD_MIN to WORLD_MAX,
 * and acts as its own PhysicsWorldDelegate. Collision filtering and contact processing go to
 * callbacks. The usual add and remove paths wrap the superclass calls in afterAdd, beforeRemove
 * and afterRemove hooks, while the raw variants skip those hooks.
 */
package cn.velvatec.physics.level

import com.jme3.bullet.CollisionConfiguration
import com.jme3.bullet.PhysicsSpace
import com.jme3.bullet.collision.PhysicsCollisionObject

internal class PhysicsMultithreadedWorldSpace(
    level: PhysicsLevel,
    private val callbacks: PhysicsWorldCallbacks,
    threadCount: Int,
) : PhysicsSpace(
    WORLD_MIN,
    WORLD_MAX,
    BroadphaseType.DBVT,
    threadCount,
    CollisionConfiguration(8192, 0)
), PhysicsWorldDelegate {
    init {
        // This runs after the superclass constructor, so the space already exists when it is
        // configured.
        configurePhysicsWorldSpace(this, level)
    }

    override val space: PhysicsSpace get() = this

    override fun needsCollision(pcoA: PhysicsCollisionObject, pcoB: PhysicsCollisionObject): Boolean {
        return callbacks.needsCollision(pcoA, pcoB)
    }

    override fun onContactProcessed(pcoA: PhysicsCollisionObject, pcoB: PhysicsCollisionObject, manifoldPointId: Long) {
        callbacks.onContactProcessed(pcoA, pcoB, manifoldPointId)
    }

    override fun addCollisionObject(pco: PhysicsCollisionObject) {
        super.addCollisionObject(pco)
        callbacks.afterAdd(pco)
    }

    override fun removeCollisionObject(pco: PhysicsCollisionObject) {
        // beforeRemove sees the object while it is still in the space, and afterRemove runs only
        // after removal finishes.
        callbacks.beforeRemove(pco)
        super.removeCollisionObject(pco)
        callbacks.afterRemove()
    }

    // Adds or removes without notifying the callbacks.
    override fun rawAddCollisionObject(pco: PhysicsCollisionObject) {
        super.addCollisionObject(pco)
    }

    override fun rawRemoveCollisionObject(pco: PhysicsCollisionObject) {
        super.removeCollisionObject(pco)
    }
}
