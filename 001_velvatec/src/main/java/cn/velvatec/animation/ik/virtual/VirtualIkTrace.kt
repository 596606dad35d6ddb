package cn.velvatec.animation.ik.virtual

import net.minecraft.world.phys.Vec3

/**
 * Points of one virtual IK solve, in component space, for debug drawing: the chain as evaluated
 * (root, mid, tip), the solved target, the solved mid and tip, and the pole marker.
 */
data class VirtualIkTrace(
    val root: Vec3,
    val mid: Vec3,
    val tip: Vec3,
    val target: Vec3,
    val solvedMid: Vec3,
    val solvedTip: Vec3,
    val pole: Vec3,
)
