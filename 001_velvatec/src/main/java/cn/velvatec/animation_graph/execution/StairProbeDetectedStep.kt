package cn.velvatec.animation_graph.execution

import net.minecraft.world.phys.Vec3

/** A step found by a stair probe: its rise, the distance to its edge and the edge and top points. */
data class StairProbeDetectedStep(
    val stepDeltaY: Float,
    val topHeightWorld: Double,
    val stairEdgeWorld: Vec3?,
    val topSurfaceWorld: Vec3?
)
