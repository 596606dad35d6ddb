package cn.velvatec.animation.ik.virtual

import net.minecraft.world.phys.Vec3

/** The solved chain in component space (root unchanged), with what the solve had to give up. */
data class VirtualIkTwoBoneSolution(
    val root: Vec3,
    val mid: Vec3,
    val tip: Vec3,
    val warnings: List<VirtualIkWarning> = emptyList(),
)
