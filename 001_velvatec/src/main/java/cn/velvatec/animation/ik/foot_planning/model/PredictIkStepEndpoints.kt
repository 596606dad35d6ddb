/*
 * Mutable holder for a step's start and end world positions, both null until set.
 */
package cn.velvatec.animation.ik.foot_planning.model

import net.minecraft.world.phys.Vec3

data class PredictIkStepEndpoints(
    var startWorld: Vec3? = null,
    var endWorld: Vec3? = null,
)
