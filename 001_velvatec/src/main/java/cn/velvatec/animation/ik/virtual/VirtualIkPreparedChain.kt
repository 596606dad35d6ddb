package cn.velvatec.animation.ik.virtual

import net.minecraft.world.phys.Vec3

/**
 * A virtual root-mid-tip chain read off the pose, in component space, ready to solve: the unit
 * pole direction, the normal of the bend plane, and both segment lengths.
 */
data class VirtualIkPreparedChain(
    val root: Vec3,
    val mid: Vec3,
    val tip: Vec3,
    val poleDir: Vec3,
    val planeNormal: Vec3,
    val upperLength: Double,
    val lowerLength: Double,
    val warnings: List<VirtualIkWarning> = emptyList(),
)
