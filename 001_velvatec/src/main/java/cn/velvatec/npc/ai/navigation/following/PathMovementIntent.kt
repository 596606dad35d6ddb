/*
 * Immutable movement request: a target, a speed multiplier, and defaulted velocity, yaw in
 * degrees, gait and planar root-motion flag.
 */
package cn.velvatec.npc.ai.navigation.following

import net.minecraft.world.phys.Vec3

data class PathMovementIntent(
    val target: Vec3,
    val speedMultiplier: Double,
    val desiredVelocity: Vec3 = Vec3.ZERO,
    val desiredYawDeg: Float? = null,
    val gait: NpcLocomotionGait = NpcLocomotionGait.WALK,
    val rootMotionPlanar: Boolean = false
)
