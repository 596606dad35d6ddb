package cn.velvatec.animation.ik.foot_planning.model

import net.minecraft.world.phys.Vec3

/** A point of a foot's swing path: [t] runs 0..1 along it, [normalWorld] is the ground normal there if known. */
data class PredictIkFootPathPoint(
    val t: Float,
    val pointWorld: Vec3,
    val normalWorld: Vec3? = null,
)
