package cn.velvatec.animation.ik.runtime

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.phys.Vec3

/**
 * One foot's ground probe: where the foot was sampled (world and component space), whether
 * walkable ground was hit and where, and the vertical offset that puts the foot on it.
 */
data class IkFootHitInfo(
    val grounded: Boolean,
    val sampleFootWorld: Vec3,
    val sampleFootComponent: Vec3,
    val groundHitWorld: Vec3?,
    val groundHitY: Float,
    val groundNormalWorld: Vec3?,
    val solvedTargetOffsetY: Float,
    val footMaxHeight: Float,
    val footPointSampleWorld: Vec3,
    val hitBlockPos: BlockPos?,
    val hitBlockDirection: Direction?,
    val hitUpSurface: Boolean,
)
