package cn.velvatec.animation_graph.execution

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/** A downward probe from [upDistance] above [origin] to [downDistance] below it. */
data class GroundProbeRequest(
    val entity: LivingEntity?,
    val origin: Vec3,
    val upDistance: Double = 0.25,
    val downDistance: Double = 2.0,
    /** Smallest normal Y of a surface that can be stood on. */
    val walkableNormalY: Double = 0.7,
    val collisionMask: Int = 3,
    val debugLabel: String = ""
)
