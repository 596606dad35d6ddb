package cn.velvatec.animation_graph.integration

import net.minecraft.world.phys.Vec3

/** The rear foot held on a stair ("left" or "right") and the world point it is locked to. */
internal data class StairRearFootLockState(
    val side: String,
    val target: Vec3
)
