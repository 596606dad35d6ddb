/*
 * Holds one update's result from resolveIntent: lookahead target, planar velocity, facing yaw,
 * gait and clamped multiplier.
 */
package cn.velvatec.npc.ai.navigation.vanilla

import cn.velvatec.npc.ai.navigation.following.NpcLocomotionGait

import net.minecraft.world.phys.Vec3

internal data class VanillaNavigationRootMotionIntent(
    val target: Vec3,
    val desiredVelocity: Vec3,
    val desiredYawDeg: Float,
    val gait: NpcLocomotionGait,
    val speedMultiplier: Double,
)
