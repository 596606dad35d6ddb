package cn.velvatec.animation_graph.data

import net.minecraft.world.phys.Vec3

/** A surface found by a probe: its point, normal, distance from the probe and whether it can be stood on. */
data class SurfaceHitData(
    val position: Vec3,
    val normal: Vec3,
    val distance: Double,
    val walkable: Boolean,
    val heightWorld: Double,
    val metadata: Map<String, Any?> = emptyMap()
)
