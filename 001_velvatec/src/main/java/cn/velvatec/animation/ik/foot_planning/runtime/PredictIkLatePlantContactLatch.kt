/*
 * Immutable value holding grounding flags, remaining hold seconds, optional vertical and planar
 * gaps, and a reference ground point.
 */
package cn.velvatec.animation.ik.foot_planning.runtime

import net.minecraft.world.phys.Vec3

internal data class PredictIkLatePlantContactLatch(
    val forceGrounded: Boolean,
    val freshContact: Boolean,
    val holdRemainingSec: Float,
    val verticalGap: Double?,
    val planarGap: Double?,
    val referenceGround: Vec3?,
)
