/*
 * Swaps a rigid body's collision shape, using caller-supplied callbacks to take it out of the
 * world and put it back around the change. The returned result tells whether a re-add happened and
 * carries the object count sampled before and after, which callers can compare.
 */
package cn.velvatec.physics.level

import com.jme3.bullet.collision.shapes.CollisionShape
import com.jme3.bullet.objects.PhysicsRigidBody
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f

/**
 * 替换 RigidBody 的形状。已在世界中的刚体先移出、换形状并恢复位姿与碰撞分组后重新加入；
 * 重新加入前失败时回退到旧形状并尽力重新加入，然后抛出原异常。
 */
internal object PhysicsLevelPhysicsLevelPhysicsLevelBroadphaseShapeReplacement {
    fun replace(
        body: PhysicsRigidBody,
        newShape: CollisionShape,
        isInWorld: Boolean,
        objectCount: () -> Int,
        rawRemove: (PhysicsRigidBody) -> Unit,
        rawAdd: (PhysicsRigidBody) -> Unit,
        onShapeReplaced: (PhysicsRigidBody) -> Unit,
    ): PhysicsLevelPhysicsLevelPhysicsLevelBroadphaseShapeReplacementResult {
        val beforeCount = objectCount()
        // A body outside the world has no entry to refresh, so the shape is set in place and
        // refreshed is false.
        if (!isInWorld) {
            body.collisionShape = newShape
            onShapeReplaced(body)
            return PhysicsLevelPhysicsLevelPhysicsLevelBroadphaseShapeReplacementResult(
                refreshed = false,
                wasInWorld = false,
                objectCountBefore = beforeCount,
                objectCountAfter = objectCount(),
            )
        }

        // Captured before removal because the same values are reapplied on the success path and,
        // if needed, on the rollback path.
        val oldShape = body.collisionShape
        val location = body.getPhysicsLocation(null)
        val rotation = body.getPhysicsRotation(null)
        val collisionGroup = body.collisionGroup
        val collideWithGroups = body.collideWithGroups
        val userObject = body.userObject
        val wasActive = body.isActive
        // True only between rawRemove and a successful rawAdd; it tells the catch block whether
        // the body must be put back.
        var removed = false
        try {
            rawRemove(body)
            removed = true
            body.collisionShape = newShape
            restoreState(body, location, rotation, collisionGroup, collideWithGroups, userObject)
            rawAdd(body)
            removed = false
            // Sleeping bodies stay asleep.
            if (wasActive) body.activate(true)
            // Runs after removed is reset, so if it throws, no rollback happens and the body stays
            // in the world with the new shape.
            onShapeReplaced(body)
        } catch (failure: Throwable) {
            if (removed) {
                runCatching {
                    body.collisionShape = oldShape
                    restoreState(body, location, rotation, collisionGroup, collideWithGroups, userObject)
                    rawAdd(body)
                    if (wasActive) body.activate(true)
                }
            }
            throw failure
        }
        return PhysicsLevelPhysicsLevelPhysicsLevelBroadphaseShapeReplacementResult(
            refreshed = true,
            wasInWorld = true,
            objectCountBefore = beforeCount,
            objectCountAfter = objectCount(),
        )
    }

    private fun restoreState(
        body: PhysicsRigidBody,
        location: Vector3f,
        rotation: Quaternion,
        collisionGroup: Int,
        collideWithGroups: Int,
        userObject: Any?,
    ) {
        body.setPhysicsLocation(location)
        body.setPhysicsRotation(rotation)
        body.setCollisionGroup(collisionGroup)
        body.setCollideWithGroups(collideWithGroups)
        body.setUserObject(userObject)
    }
}
