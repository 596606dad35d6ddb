/*
 * Sets world bounds and shared space configuration: gravity of 9.81 downward, a deactivation
 * deadline, the level as tick listener, no forced AABB updates, and solver mode flags.
 */
@file:JvmName("PhysicsWorldKt")

package cn.velvatec.physics.level

import com.jme3.bullet.PhysicsSpace
import com.jme3.bullet.objects.PhysicsBody
import com.jme3.math.Vector3f

/**
 * Height spans -1000 to 15000, while x and z span roughly the full int range as floats.
 */
internal val WORLD_MIN = Vector3f(-Int.MAX_VALUE.toFloat(), -1e3f, -Int.MAX_VALUE.toFloat())
internal val WORLD_MAX = Vector3f(Int.MAX_VALUE.toFloat(), 15e3f, Int.MAX_VALUE.toFloat())

internal fun configurePhysicsWorldSpace(space: PhysicsSpace, level: PhysicsLevel) {
    space.setGravity(Vector3f(0f, -9.81f, 0f))
    // Set through the PhysicsBody class rather than on this space.
    PhysicsBody.setDeactivationDeadline(3f)
    space.addTickListener(level)
    space.setForceUpdateAllAabbs(false)
    // Bullet solver mode bit flags
    space.solverInfo.setMode(5028)
}
