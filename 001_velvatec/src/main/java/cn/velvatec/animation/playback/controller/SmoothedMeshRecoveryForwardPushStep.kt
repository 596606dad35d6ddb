/*
 * Immutable result of one push step: world delta consumed, delta still pending, ticks left.
 */
package cn.velvatec.animation.playback.controller

import net.minecraft.world.phys.Vec3

internal data class SmoothedMeshRecoveryForwardPushStep(
    val consumedDeltaWorld: Vec3,
    val remainingDeltaWorld: Vec3,
    val remainingTicks: Int,
)
