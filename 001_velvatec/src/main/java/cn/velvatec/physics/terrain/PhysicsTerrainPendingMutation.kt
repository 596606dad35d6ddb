package cn.velvatec.physics.terrain

import net.minecraft.core.BlockPos
import net.minecraft.world.phys.AABB

/**
 * The changes waiting in one 16-block section: the box around every changed block so far, and the
 * sequence of the latest change.
 */
data class PhysicsTerrainPendingMutation(
    val sectionKey: Long,
    val minPos: BlockPos,
    val maxPos: BlockPos,
    val latestSequence: Long,
    val mutationCount: Int,
) {
    /** The changed blocks' box grown by [radius] on every side. */
    fun wakeBox(radius: Double): AABB = AABB(
        minPos.x.toDouble(), minPos.y.toDouble(), minPos.z.toDouble(),
        maxPos.x + 1.0, maxPos.y + 1.0, maxPos.z + 1.0,
    ).inflate(radius)
}
