package cn.velvatec.animation.root_motion.policy

/**
 * NaN or infinite retention never grants exclusive authority; anything up to 1.0e-4 counts as
 * zero.
 */
object RootMotionPlanarPolicy {
    /**
     * Root motion holds planar movement alone when the authored vanilla movement retention is
     * (near) zero, so vanilla horizontal travel is stripped rather than blended.
     */
    @JvmStatic
    fun exclusiveAuthorityForAuthoredRetention(vanillaMovementRetention: Double): Boolean =
        vanillaMovementRetention.isFinite() && vanillaMovementRetention <= 1.0e-4
}
