/*
 * Caches a collision object's transform and bounding box. Each update moves the current transform
 * into lastTransform before reading fresh values, so the previous and current pose are both
 * available.
 */
package cn.velvatec.physics.body

import com.jme3.bullet.collision.PhysicsCollisionObject

class PhysicsBodyState(private val body: PhysicsCollisionObject) {
    var lastTransform = body.getTransform(null)
    var transform = body.getTransform(null)
    var cachedBoundingBox = body.boundingBox(null)

    fun update() {
        this.lastTransform = this.transform
        this.transform = body.getTransform(null)
        this.cachedBoundingBox = body.boundingBox(null)
    }
}
