package cn.velvatec.animation_graph.execution

import cn.velvatec.animation_graph.data.CapsuleSnapshot
import net.minecraft.world.entity.LivingEntity

/** Whether there is [extraHeight] of free space above the capsule. */
data class HeadroomTestRequest(
    val entity: LivingEntity?,
    val capsule: CapsuleSnapshot?,
    val extraHeight: Double = 0.0,
    val collisionMask: Int = 3,
    val debugLabel: String = ""
)
