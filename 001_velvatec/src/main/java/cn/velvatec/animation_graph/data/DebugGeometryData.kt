package cn.velvatec.animation_graph.data

import net.minecraft.world.phys.Vec3

/** Points the graph asks the debug renderer to draw for [lifetimeSeconds]. */
data class DebugGeometryData(
    val points: List<Vec3> = emptyList(),
    val colorArgb: Int = -1,
    val lifetimeSeconds: Float = 0.0f,
    val source: String = ""
)
