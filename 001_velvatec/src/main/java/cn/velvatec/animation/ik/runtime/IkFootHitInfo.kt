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
    /** How far the foot was probed ahead of where it stands, when step prediction moved the probe. */
    val predictionOffset: Vec3? = null,
    /** Progress 0..1 of the foot's current step, and seconds until its next step starts. */
    val stepProgress: Float = 0f,
    val nextStepTime: Float = 0f,
    /** The block the predicted step lands on, when one was predicted. */
    val predictedStepBlockPos: BlockPos? = null,
    /**
     * A visual target from step planning (world and component space, with its ground normal and
     * the name of its source); with [visualTargetLocksPlanarPosition] it also holds the foot's
     * planar position while planted.
     */
    val visualTargetWorldPosition: Vec3? = null,
    val visualTargetComponentPosition: Vec3? = null,
    val visualTargetNormal: Vec3? = null,
    val visualTargetSource: String? = null,
    val visualTargetLocksPlanarPosition: Boolean = false,
) {
    /** Where the foot is placed: the sampled position moved by [offsetY]. */
    val targetWorldPosition: Vec3
        get() = originalBoneWorld.add(0.0, offsetY.toDouble(), 0.0)

    /** The same target in component space: the sampled foot moved by [offsetY]. */
    val targetComponentPosition: Vec3
        get() = sampleFootComponent.add(0.0, offsetY.toDouble(), 0.0)

    /** The ground height the probe found (the sample height when nothing was hit). */
    val groundHeight: Float
        get() = groundHitY

    /** Height of the ground relative to the sampled foot; negative when the ground lies below it. */
    val heightDelta: Float
        get() = (groundHitY - originalBoneWorld.y).toFloat()
}
