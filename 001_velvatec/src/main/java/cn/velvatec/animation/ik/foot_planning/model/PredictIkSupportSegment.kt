/*
 * Describes one support as the span from startS to endS, with its height, ground centre, and
 * optional normal and clearance.
 */
package cn.velvatec.animation.ik.foot_planning.model

import net.minecraft.world.phys.Vec3

/**
 * laneMask defaults to Int.MAX_VALUE, which sets every bit except the sign bit.
 */
data class PredictIkSupportSegment(
    val supportId: String,
    val startS: Double,
    val endS: Double,
    val supportY: Double,
    val centerGround: Vec3,
    val normalWorld: Vec3? = null,
    val clearance: Double? = null,
    val laneMask: Int = Int.MAX_VALUE,
)
