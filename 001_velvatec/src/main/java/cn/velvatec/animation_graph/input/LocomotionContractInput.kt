package cn.velvatec.animation_graph.input

import net.minecraft.world.phys.Vec3

/**
 * One tick's movement facts for [LocomotionContractResolver]: the requested movement (speed,
 * input, intent), the measured [velocity] in blocks per tick, and the gaits asked for and seen.
 * [velocitySyncTrusted] marks a velocity that comes from root motion, so it counts as intended
 * movement even without input.
 */
data class LocomotionContractInput(
    val speed: Float,
    val inputMagnitude: Float,
    val inputYawDeg: Float,
    val bodyYawDeg: Float,
    val velocity: Vec3,
    val intentActive: Boolean,
    val recentlyMoving: Boolean,
    val velocitySyncTrusted: Boolean,
    val requestedSprinting: Boolean,
    val crouching: Boolean,
    val currentGait: LocomotionGait,
    val observedGait: LocomotionGait
)
