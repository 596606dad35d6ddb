/*
 * Gives Minecraft entities that implement PhysicsHost a kinematic box rigid body named "body". The
 * body is created on demand, reused on later calls, attached to the entity and added to its level.
 * Every body the host holds is removed when the entity leaves the level. On each physics tick the
 * box is compared with the entity's bounding box, and when its size differs the shape is replaced
 * through an immediate task on the host's physics level.
 */
package cn.velvatec.physics.body

import cn.velvatec.physics.PhysicsHost
import cn.velvatec.tools.util.InlineEventHandler
import cn.velvatec.tools.util.onEvent

import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.objects.PhysicsRigidBody

import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.decoration.BlockAttachedEntity
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent

object PhysicsCollisionFunctionApplier {
    private const val BODY_NAME = "body"

    /**
     * Returns null for block-attached entities, for physics collision object entities and for
     * entities that are not hosts. Otherwise it returns the existing rigid body or creates one, so
     * repeated calls add no duplicate body to the level.
     */
    fun ensureBodyForEntity(entity: Entity): PhysicsRigidBody? {
        if (entity is BlockAttachedEntity) {
            return null
        }
        if (entity is PhysicsCollisionObjectEntity) {
            return null
        }
        val physicsHost = entity as? PhysicsHost ?: return null

        val existing = physicsHost.getPhysicsBody(BODY_NAME)
        // A body stored under this name that is not a PhysicsRigidBody is not returned, and a new
        // body is built instead.
        if (existing is PhysicsRigidBody) {
            return existing
        }

        val body = createBody(entity, physicsHost)
        body.attachToEntity(entity)
        entity.level().addPhysicsBody(body)
        return body
    }

    @SubscribeEvent
    @Suppress("unused")
    private fun removeBodyForEntity(event: EntityLeaveLevelEvent) {
        val entity = event.entity
        (entity as? PhysicsHost)?.allPhysicsBodies?.forEach { (_, body) ->
            event.level.removePhysicsBody(body)
        }
    }

    private fun createBody(entity: Entity, physicsHost: PhysicsHost): PhysicsRigidBody {
        val bb = entity.boundingBox
        val halfX = (bb.xsize / 2).toFloat()
        val halfY = (bb.ysize / 3).toFloat()
        val halfZ = (bb.zsize / 2).toFloat()
        val shape = BoxCollisionShape(halfX, halfY, halfZ).applyEntityStairContactMargin()

        val collisionObject = PhysicsRigidBody(shape)
        collisionObject.name = BODY_NAME
        collisionObject.setOwner(physicsHost)
        // The entity drives the body rather than the simulation, and with contact response off its
        // collisions produce no physical push.
        collisionObject.setKinematic(true)
        collisionObject.setContactResponse(false)
        collisionObject.collisionGroup = PhysicsCollisionGroups.PAWN
        collisionObject.debugShapeVisible = false

        // 每个物理 tick 将碰撞盒同步为实体当前包围盒的尺寸
        (collisionObject as InlineEventHandler).onEvent<PhysicsBodyEvent.Tick> {
            val currentBB = entity.boundingBox
            val currentHalfX = (currentBB.xsize / 2).toFloat()
            val currentHalfY = (currentBB.ysize / 2).toFloat()
            val currentHalfZ = (currentBB.zsize / 2).toFloat()
            val currentShape = collisionObject.collisionShape as BoxCollisionShape
            val halfExtents = currentShape.getHalfExtents(null)
            // Exact float comparison. For example, a bounding box 0.6 wide gives a half extent of
            // 0.3, so any change in its size triggers a rebuild.
            val hasChangedShape = halfExtents.x != currentHalfX || halfExtents.y != currentHalfY || halfExtents.z != currentHalfZ
            if (!hasChangedShape) return@onEvent
            physicsHost.physicsLevel.submitImmediateTask {
                // A fresh shape is built so that the margin floor is applied to it again.
                collisionObject.collisionShape = BoxCollisionShape(currentHalfX, currentHalfY, currentHalfZ).applyEntityStairContactMargin()
            }
        }
        return collisionObject
    }
}
