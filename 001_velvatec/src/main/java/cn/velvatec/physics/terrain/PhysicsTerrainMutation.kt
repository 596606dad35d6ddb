package cn.velvatec.physics.terrain

import net.minecraft.core.BlockPos

/** One changed block; [sequence] rises with every mutation the level records. */
data class PhysicsTerrainMutation(
    val pos: BlockPos,
    val sequence: Long,
    val gameTick: Long,
)
