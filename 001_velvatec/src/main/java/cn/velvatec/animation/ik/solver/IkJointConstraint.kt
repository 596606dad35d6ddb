package cn.velvatec.animation.ik.solver

import net.minecraft.world.phys.Vec3

/**
 * How far one joint of an IK chain may turn, in the terms of the FABRIK solver's joints: a ball
 * joint keeps the bone within [rotorConstraintDegs] of its parent's direction; a hinge turns about
 * [hingeAxis] (bone-local for LOCAL_HINGE, model space for GLOBAL_HINGE) between
 * [clockwiseDegs] and [anticlockwiseDegs] from [referenceAxis].
 */
data class IkJointConstraint(
    val type: Type = Type.BALL,
    val rotorConstraintDegs: Float = 180.0f,
    val hingeAxis: Vec3 = Vec3(1.0, 0.0, 0.0),
    val referenceAxis: Vec3 = Vec3(0.0, 0.0, 1.0),
    val clockwiseDegs: Float = 180.0f,
    val anticlockwiseDegs: Float = 180.0f,
) {
    enum class Type { BALL, LOCAL_HINGE, GLOBAL_HINGE }
}
