package cn.velvatec.animation_graph.integration

import net.minecraft.world.phys.Vec3

/** World target chosen for the front-foot recovery lock, with where it came from. */
internal data class StairFrontFootRecoveryLockTarget(
    val worldTarget: Vec3,
    val source: String,
)
