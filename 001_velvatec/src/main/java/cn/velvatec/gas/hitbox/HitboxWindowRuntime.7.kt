package cn.velvatec.gas.hitbox

import cn.velvatec.physics.PhysicsHost
import cn.velvatec.physics.level.PhysicsLevel
import com.jme3.bullet.collision.PhysicsCollisionObject
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.resources.ResourceKey
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

object HitboxWindowRuntime {
    enum class WindowRole {
        ATTACK,
        DEFENSE,
        COLLISION
    }

    enum class CollisionObjectType(
        val payloadName: String,
        internal val priority: Int,
    ) {
        /**
         * Each type's payloadName is the "object_type" string written by
         * CollisionContact.toPayload; the priority values are distinct, 0 to 3.
         */
        BODY("body", 0),
        ATTACK_BOX("attack_box", 1),
        DEFENSE_BOX("defense_box", 2),
        COLLISION_BOX("collision_box", 3),
    }

    data class ProjectileDefenseSettings(
        val defenseKey: WindowKey,
        val tumbleProjectiles: Boolean,
        val cacheAttackPreview: Boolean,
    )

    data class CollisionContact(
        val entityId: Int,
        val objectType: CollisionObjectType,
        val targetWindow: WindowKey?,
        val position: Vec3,
        val targetFields: Map<String, Any>,
    ) {
        /**
         * A LinkedHashMap keeps the keys in the order listed, and null scope_id and window_id
         * entries are kept, not dropped, when targetWindow is null.
         */
        fun toPayload(): Map<String, Any?> =
            linkedMapOf(
                "entity_id" to entityId,
                "object_type" to objectType.payloadName,
                "scope_id" to targetWindow?.scopeId,
                "window_id" to targetWindow?.windowId,
                "position" to position,
                "custom_fields" to targetFields,
            )
    }

    data class DebugSnapshot(
        val key: WindowKey,
        val dimension: ResourceKey<Level>,
        val bounds: AABB,
        val hitCount: Int,
    )

    private class HitboxSensorOwner(
        override val physicsLevel: PhysicsLevel,
        val entity: Entity,
        val key: WindowKey,
        @Volatile var role: WindowRole,
        @Volatile var customFields: Map<String, Any>,
        @Volatile var noVolume: Boolean,
    ) : PhysicsHost {
        /**
         * A ConcurrentHashMap, so the map of bodies can be read and changed from more than one
         * thread.
         */
        override val allPhysicsBodies: MutableMap<String, PhysicsCollisionObject> =
            ConcurrentHashMap()

        fun update(
            role: WindowRole,
            customFields: Map<String, Any>,
            noVolume: Boolean,
        ) {
            this.role = role
            this.customFields = customFields
            this.noVolume = noVolume
        }
    }

    private data class PendingContact(
        val entityId: Int,
        val objectType: CollisionObjectType,
        val targetWindow: WindowKey?,
        val targetNoVolume: Boolean,
        val position: Vec3,
        val targetFields: Map<String, Any>,
        val allowNonLivingSource: Boolean = false,
    )
}
