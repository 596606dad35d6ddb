package cn.velvatec.gas.hitbox

import net.minecraft.world.phys.Vec3

object HitboxWindowRuntime {
    enum class WindowRole {
        ATTACK,
        DEFENSE,
        COLLISION
    }

    /**
     * Each type carries a payloadName string and a priority; priority runs 0 to 3 in declaration
     * order, BODY lowest and COLLISION_BOX highest.
     */
    enum class CollisionObjectType(
        val payloadName: String,
        internal val priority: Int
    ) {
        BODY("body", 0),
        ATTACK_BOX("attack_box", 1),
        DEFENSE_BOX("defense_box", 2),
        COLLISION_BOX("collision_box", 3)
    }

    data class WindowConfig @JvmOverloads constructor(
        val hitOnce: Boolean = true,
        val shape: Vec3 = Vec3(1.0, 1.0, 1.0),
        val offset: Vec3 = Vec3.ZERO,
        val sourceBone: String? = null,
        val sourceSocket: String? = null,
        val livingOnly: Boolean = true,
        val includeOwner: Boolean = false,
        val maxTargets: Int = Int.MAX_VALUE,
        val customFields: Map<String, Any> = emptyMap(),
        val role: WindowRole = WindowRole.ATTACK,
        val detectedObjectTypes: Set<CollisionObjectType> = defaultDetectedObjectTypes(role),
        val noVolume: Boolean = false,
        val ignoreProjectiles: Boolean = false,
        val tumbleProjectiles: Boolean = false
    )

}
