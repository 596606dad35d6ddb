/*
 * Immutable movement request holding a target point, desired velocity, optional yaw in degrees,
 * gait and speed multiplier.
 */
package cn.velvatec.npc.ai.navigation.following

import net.minecraft.world.phys.Vec3

data class NpcLocomotionRequest(
    val target: Vec3,
    val desiredVelocity: Vec3,
    val desiredYawDeg: Float?,
    val gait: NpcLocomotionGait,
    val speedMultiplier: Double,
    val rootMotionPlanar: Boolean,
)
