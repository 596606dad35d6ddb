package cn.velvatec.animation_graph.execution

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/** [point] projected along [direction] onto the first surface within [distance]. */
data class ProjectToSurfaceRequest(
    val entity: LivingEntity?,
    val point: Vec3,
    val direction: Vec3,
    val distance: Double = 2.0,
    val walkableOnly: Boolean = false,
    val walkableNormalY: Double = 0.7,
    val collisionMask: Int = 3,
    val debugLabel: String = ""
)
