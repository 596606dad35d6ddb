package cn.velvatec.gas.hitbox

import cn.velvatec.physics.body.PhysicsBodyEvent
import cn.velvatec.physics.body.PhysicsManifoldPoint
import cn.velvatec.physics.body.owner
import com.jme3.bullet.objects.PhysicsRigidBody
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

object HitboxWindowRuntime {
    private val windows = ConcurrentHashMap<WindowKey, WindowState>()

    enum class WindowRole {
        ATTACK,
        DEFENSE,
        COLLISION,
    }

    /**
     * Priority orders object types: body 0 up to collision box 3.
     */
    enum class CollisionObjectType(val payloadName: String, internal val priority: Int) {
        BODY("body", 0),
        ATTACK_BOX("attack_box", 1),
        DEFENSE_BOX("defense_box", 2),
        COLLISION_BOX("collision_box", 3),
    }

    private class WindowState(@Volatile private var config: WindowConfig) {
        @Volatile
        private var closed = false

        private fun onSensorCollide(
            key: WindowKey,
            body: PhysicsRigidBody,
            owner: Entity,
            event: PhysicsBodyEvent.Collide.Processed,
        ) {
            // Ignores events that arrive after close or after this key's window was replaced, so a
            // stale sensor never records contacts for a newer window.
            if (closed || windows[key] !== this) return
            // A defense window never records contacts itself; it only receives them from the other
            // side at the end of this method.
            if (config.role == WindowRole.DEFENSE) return
            val other = if (event.o1 === body) event.o2 else event.o1
            // The contact point is taken from this sensor's side of the manifold, so both windows
            // record the same world position.
            val point: PhysicsManifoldPoint = if (event.o1 === body) event.o1Point else event.o2Point
            val worldPosition = point.getPositionWorld()
            val position = Vec3(worldPosition.x.toDouble(), worldPosition.y.toDouble(), worldPosition.z.toDouble())
            val otherOwner = other.owner
            val targetWindow = if (otherOwner is HitboxSensorOwner) {
                // A sensor owner whose window is gone or no longer owns it drops the whole event,
                // including this window's own contact.
                windows[otherOwner.key]?.takeIf { it.ownsSensorOwner(otherOwner) } ?: return
            } else {
                null
            }
            val contact = when (otherOwner) {
                is HitboxSensorOwner -> PendingContact(
                    entityId = otherOwner.entity.id,
                    objectType = collisionObjectType(otherOwner.role),
                    key = otherOwner.key,
                    noVolume = otherOwner.noVolume,
                    position = position,
                    customFields = otherOwner.customFields,
                )
                is Entity -> PendingContact(
                    entityId = otherOwner.id,
                    objectType = CollisionObjectType.BODY,
                    key = null,
                    noVolume = false,
                    position = position,
                    customFields = emptyMap(),
                )
                else -> return
            }
            val targetEntity = when (otherOwner) {
                is HitboxSensorOwner -> otherOwner.entity
                is Entity -> otherOwner
                else -> return
            }
            // The owner check compares entity ids, so the owner's own sensors are excluded too
            // when includeOwner is false.
            if (!config.includeOwner && targetEntity.id == owner.id) return
            // Filtering here also skips the mirrored contact below, even if the other window would
            // accept this one's type.
            if (contact.objectType !in config.detectedObjectTypes) return
            enqueueContact(contact)
            // The other sensor's window also records this window as a contact.
            if (otherOwner is HitboxSensorOwner) {
                targetWindow?.enqueueContact(
                    PendingContact(
                        entityId = owner.id,
                        objectType = collisionObjectType(config.role),
                        key = key,
                        noVolume = config.noVolume,
                        position = position,
                        customFields = config.customFields,
                    )
                )
            }
        }
    }
}
