package cn.velvatec.animation_graph.execution

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/** The entity's body swept from [start] (its position when null) by one frame of root motion [delta]. */
data class RootMotionSweepRequest(
    val entity: LivingEntity?,
    val start: Vec3?,
    val delta: Vec3,
    val collisionMask: Int = 3,
    val debugLabel: String = ""
)
