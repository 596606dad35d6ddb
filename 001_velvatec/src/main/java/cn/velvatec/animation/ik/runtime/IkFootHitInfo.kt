package cn.velvatec.animation.ik.runtime

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.phys.Vec3

/**
 * One foot's ground probe: where the foot was sampled (world and component space), whether
 * walkable ground was hit and where, and the vertical offset that puts the foot on it.
 * [traceStart] and [traceEnd] are the probe ray's ends when a ray was cast.
 */
data class IkFootHitInfo(
    val isGrounded: Boolean,
    val originalBoneWorld: Vec3,
    val sampleFootComponent: Vec3,
    val worldHitPoint: Vec3?,
    val groundHitY: Float,
    val groundNormal: Vec3?,
    val offsetY: Float,
    val footMaxHeight: Float,
    val footPointSampleWorld: Vec3,
    val hitBlockPos: BlockPos?,
    val hitBlockDirection: Direction?,
    val hitUpSurface: Boolean,
    val traceStart: Vec3? = null,
    val traceEnd: Vec3? = null,
) {
    /** Where the foot is placed: the sampled position moved by [offsetY]. */
    val targetWorldPosition: Vec3
        get() = originalBoneWorld.add(0.0, offsetY.toDouble(), 0.0)
}
