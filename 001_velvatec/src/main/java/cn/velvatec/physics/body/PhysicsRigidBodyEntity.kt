package cn.velvatec.physics.body

import com.jme3.bullet.objects.PhysicsRigidBody
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.Level

/**
 * An entity moved by a rigid body. While the body sleeps ([isActive] false) it asks the level for
 * no terrain around it.
 */
abstract class PhysicsRigidBodyEntity(type: EntityType<*>, level: Level) : PhysicsCollisionObjectEntity(type, level) {
    abstract override val collisionObject: PhysicsRigidBody

    /**
     * The value is read live from the body on each access, so it always matches bullet's current
     * sleep state.
     */
    val isActive: Boolean
        get() = collisionObject.isActive
}
