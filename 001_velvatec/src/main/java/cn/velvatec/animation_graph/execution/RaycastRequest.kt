package cn.velvatec.animation_graph.execution

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/** A ray from [start] to [end] against the layers of [collisionMask], ignoring [entity]. */
data class RaycastRequest(
    val entity: LivingEntity?,
    val start: Vec3,
    val end: Vec3,
    val collisionMask: Int = 3,
    val debugLabel: String = ""
)
