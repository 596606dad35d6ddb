package cn.velvatec.physics.body

import com.jme3.bullet.collision.PhysicsCollisionObject
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.Level

/**
 * An entity that is itself a collision object in the physics level; it gets no extra collision box
 * from PhysicsCollisionFunctionApplier.
 */
abstract class PhysicsCollisionObjectEntity(type: EntityType<*>, level: Level) : Entity(type, level) {
    /**
     * This is the collision object that stands for this entity in the physics level; subclasses
     * supply it.
     */
    abstract val collisionObject: PhysicsCollisionObject
}
