package cn.velvatec.physics.body

import cn.velvatec.physics.PhysicsHost
import cn.velvatec.physics.toBVector3f
import cn.velvatec.tools.util.InlineEventHandler
import cn.velvatec.tools.util.onEvent
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.objects.PhysicsRigidBody
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level

/**
 * Makes [entity] the body's owner, lists the body under its name in the entity's bodies, and
 * moves the body to the centre of the entity's bounding box on every physics tick.
 */
fun PhysicsRigidBody.attachToEntity(entity: Entity) {
    owner = entity
    (entity as? PhysicsHost)?.allPhysicsBodies?.set(name, this)
    (this as InlineEventHandler).onEvent<PhysicsBodyEvent.Tick> {
        setPhysicsLocation(entity.boundingBox.center.toBVector3f())
    }
}

/** Adds [body] to this level's physics space on the physics thread. */
fun Level.addPhysicsBody(body: PhysicsCollisionObject) {
    val physicsLevel = physicsLevel
    physicsLevel.submitImmediateTask {
        if (!physicsLevel.world.contains(body)) physicsLevel.world.addCollisionObject(body)
    }
}

/**
 * Takes [body] out of this level's physics space on the physics thread and out of its owner's
 * bodies.
 */
fun Level.removePhysicsBody(body: PhysicsCollisionObject) {
    (body.owner as? PhysicsHost)?.allPhysicsBodies?.remove(body.name, body)
    val physicsLevel = physicsLevel
    physicsLevel.submitImmediateTask {
        if (physicsLevel.world.contains(body)) physicsLevel.world.removeCollisionObject(body)
    }
}
