package cn.velvatec.animation_graph.data

import net.minecraft.world.phys.Vec3

/** Where one effector (foot) touches its support, the surface normal there, and how much it bears. */
data class SupportContactData(
    val effectorId: String,
    val position: Vec3,
    val normal: Vec3? = null,
    val grounded: Boolean = true,
    val weight: Float = 1.0f
)
