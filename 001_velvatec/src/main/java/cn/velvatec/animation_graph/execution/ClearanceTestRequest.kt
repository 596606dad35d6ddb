package cn.velvatec.animation_graph.execution

import cn.velvatec.animation_graph.data.CapsuleSnapshot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/** Whether a box at [center] ([halfExtents], else the capsule's) is free of collisions. */
data class ClearanceTestRequest(
    val entity: LivingEntity?,
    val capsule: CapsuleSnapshot?,
    val center: Vec3,
    val halfExtents: Vec3?,
    val collisionMask: Int = 3,
    val debugLabel: String = ""
)
