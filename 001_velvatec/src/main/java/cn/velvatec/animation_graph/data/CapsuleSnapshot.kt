package cn.velvatec.animation_graph.data

import net.minecraft.world.phys.Vec3

/** The collision body of an entity as an upright capsule around [center]. */
data class CapsuleSnapshot(
    val center: Vec3,
    val minY: Double,
    val maxY: Double,
    val radius: Double,
    val halfHeight: Double,
    val halfExtents: Vec3,
    val stepHeight: Float,
    val height: Double
)
