package cn.velvatec.animation_graph.execution

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/** [samples] ground probes spread over [distance] ahead of [origin] along [forwardDir]. */
data class WalkableSurfaceProbeRequest(
    val entity: LivingEntity?,
    val origin: Vec3,
    val forwardDir: Vec3,
    val distance: Double = 1.0,
    val samples: Int = 3,
    val upDistance: Double = 0.25,
    val downDistance: Double = 2.0,
    val walkableNormalY: Double = 0.7,
    val collisionMask: Int = 3,
    val debugLabel: String = ""
)
