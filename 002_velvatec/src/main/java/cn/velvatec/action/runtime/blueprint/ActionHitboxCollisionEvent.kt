/*
 * Describes one collision between a window of the current hitbox and another object, with its
 * position, both sides' fields and a payload map.
 */
package cn.velvatec.action.runtime.blueprint

import cn.velvatec.gas.hitbox.HitboxWindowRuntime
import net.minecraft.world.phys.Vec3

data class ActionHitboxCollisionEvent(
    val currentWindow: HitboxWindowRuntime.WindowKey,
    val objectType: HitboxWindowRuntime.CollisionObjectType,
    val otherEntityId: Int,
    val otherWindow: HitboxWindowRuntime.WindowKey?,
    val position: Vec3,
    val currentFields: Map<String, Any>,
    val otherFields: Map<String, Any>,
    val payload: Map<String, Any>
)
