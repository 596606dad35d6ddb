package cn.velvatec.animation_graph.execution

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/** Looks [forwardProbe] ahead along [moveDirWorld] for a step between [minStepHeight] and [maxStepHeight]. */
data class StairProbeRequest(
    val entity: LivingEntity?,
    val moveDirWorld: Vec3,
    val forwardProbe: Double,
    val minStepHeight: Double,
    val maxStepHeight: Double
)
