/*
 * Immutable locomotion state whose defaults all describe rest: zero velocity, null yaw, walk gait,
 * no movement wanted, zero speed multiplier and reason "idle".
 */
package cn.velvatec.npc.ai.navigation.following

import net.minecraft.world.phys.Vec3

data class NpcLocomotionSnapshot(
    val desiredVelocity: Vec3 = Vec3.ZERO,
    val desiredYawDeg: Float? = null,
    val gait: NpcLocomotionGait = NpcLocomotionGait.WALK,
    val wantsMove: Boolean = false,
    val recentlyMoving: Boolean = false,
    val releaseTicks: Int = 0,
    val speedMultiplier: Double = 0.0,
    val rootMotionPlanar: Boolean = false,
    val reason: String = "idle",
)
