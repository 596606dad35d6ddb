/*
 * Gives access to the backing PhysicsSpace, plus add and remove that skip the usual lifecycle
 * callbacks.
 */
package cn.velvatec.physics.level

import com.jme3.bullet.PhysicsSpace
import com.jme3.bullet.collision.PhysicsCollisionObject

internal interface PhysicsWorldDelegate {
    val space: PhysicsSpace

    fun rawAddCollisionObject(pco: PhysicsCollisionObject)

    fun rawRemoveCollisionObject(pco: PhysicsCollisionObject)
}
