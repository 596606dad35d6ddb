package cn.velvatec.animation_graph.data

import net.minecraft.world.phys.Vec3

/** One point of a [PathData]: its parameter [t] along the path (0..1), its position and surface normal. */
data class PathPointData(
    val t: Float = 0.0f,
    val pointWorld: Vec3,
    val normalWorld: Vec3? = null
)
