/*
 * Binds PhysicsLevel to a ServerLevel under the name "Server PhysicsThread" and answers
 * requestEntities with registeredEntityPhysicsTicks().
 */
package cn.velvatec.physics.level

import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity

class PhysicsServerLevel(override val mcLevel: ServerLevel) :
    PhysicsLevel("Server PhysicsThread", mcLevel) {
    override fun requestEntities(): List<Entity> = registeredEntityPhysicsTicks()
}
