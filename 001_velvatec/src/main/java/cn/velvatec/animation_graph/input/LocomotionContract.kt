package cn.velvatec.animation_graph.input

/** Share of the movement going forward, backward, left and right; the four add up to 1 while moving. */
data class LocomotionVelocityBlend(
    val forward: Float,
    val backward: Float,
    val left: Float,
    val right: Float
) {
    companion object {
        /**
         * All zero when not moving, so the four shares add up to 1 only while there is velocity.
         */
        val NONE = LocomotionVelocityBlend(0.0f, 0.0f, 0.0f, 0.0f)
    }
}

/** What the locomotion layer should show this tick, as [LocomotionContractResolver] decided it. */
data class LocomotionContract(
    val hasInput: Boolean,
    val hasVelocity: Boolean,
    val moving: Boolean,
    val shouldMove: Boolean,
    /** World yaw of the measured movement; null when standing still. */
    val velocityYawDeg: Float?,
    /** Body-relative change of velocity, each axis in -1..1. */
    val acceleration: LocalLocomotionAxes,
    val velocityBlend: LocomotionVelocityBlend,
    val desiredGait: LocomotionGait,
    val allowedGait: LocomotionGait,
    val actualGait: LocomotionGait,
    /** 0 standing, 1 walk, 2 run, 3 sprint, continuous in between. */
    val gaitAmount: Float
)
