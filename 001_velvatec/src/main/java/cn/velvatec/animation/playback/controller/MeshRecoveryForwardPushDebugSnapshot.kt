/*
 * Immutable value bundling one step's consumed and remaining world-space deltas, remaining ticks,
 * and queued and consumed totals.
 */
package cn.velvatec.animation.playback.controller

import net.minecraft.world.phys.Vec3

internal data class MeshRecoveryForwardPushDebugSnapshot(
    val consumedDeltaWorld: Vec3,
    val remainingDeltaWorld: Vec3,
    val remainingTicks: Int,
    val queuedTotalWorld: Vec3,
    val consumedTotalWorld: Vec3,
)
