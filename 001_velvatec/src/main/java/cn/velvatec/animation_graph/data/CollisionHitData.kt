package cn.velvatec.animation_graph.data

import net.minecraft.world.phys.Vec3

/**
 * Result of a ray, shape cast or sweep: where it stopped, the surface normal there, how far it got
 * ([fraction] of the requested delta), the requested delta and the part of it that is free.
 */
data class CollisionHitData(
    val position: Vec3,
    val normal: Vec3,
    val distance: Double,
    val fraction: Double,
    val blocked: Boolean,
    val blockedDelta: Vec3,
    val unblockedDelta: Vec3,
    val metadata: Map<String, Any?> = emptyMap()
)
