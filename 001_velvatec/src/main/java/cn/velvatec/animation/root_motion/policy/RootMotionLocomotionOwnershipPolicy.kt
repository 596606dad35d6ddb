/*
 * Decides whether the program or root motion owns planar movement, yaw and vertical movement. from
 * derives the three owners from a RootMotionConfig and its axis mask, while fromRuntimeFlags
 * builds them from flags already worked out and leaves vertical with the program. Every owner
 * falls back to PROGRAM when root motion is not applied.
 */
package cn.velvatec.animation.root_motion.policy

import cn.velvatec.animation.root_motion.runtime.RootMotionConfig

data class RootMotionLocomotionOwnershipPolicy(
    val planarOwner: RootMotionLocomotionPlanarOwner = RootMotionLocomotionPlanarOwner.PROGRAM,
    val yawOwner: RootMotionLocomotionYawOwner = RootMotionLocomotionYawOwner.PROGRAM,
    val verticalOwner: RootMotionLocomotionVerticalOwner = RootMotionLocomotionVerticalOwner.PROGRAM
) {
    /**
     * True for the PROGRAM and CURVE yaw owners, false for ROOT_MOTION and HOLD; neither factory
     * below yields CURVE or HOLD.
     */
    val turnSystemYawWritesAllowed: Boolean
        get() = yawOwner == RootMotionLocomotionYawOwner.PROGRAM ||
            yawOwner == RootMotionLocomotionYawOwner.CURVE

    companion object {
        @JvmStatic
        fun from(config: RootMotionConfig): RootMotionLocomotionOwnershipPolicy {
            val appliesRootMotion = config.enabled && config.rootMotionMode.appliesRootMotion()
            val rootMotionPlanar = appliesRootMotion &&
                (config.axisMask.x || config.axisMask.z) &&
                config.vanillaMovementRetention.coerceIn(0.0, 1.0) < 0.9999
            return RootMotionLocomotionOwnershipPolicy(
                planarOwner = if (rootMotionPlanar) {
                    RootMotionLocomotionPlanarOwner.ROOT_MOTION
                } else {
                    RootMotionLocomotionPlanarOwner.PROGRAM
                },
                yawOwner = when {
                    // With root motion off, yaw stays with the program even when the mask's yaw
                    // flag is set.
                    !appliesRootMotion -> RootMotionLocomotionYawOwner.PROGRAM
                    config.axisMask.yaw -> RootMotionLocomotionYawOwner.ROOT_MOTION
                    else -> RootMotionLocomotionYawOwner.PROGRAM
                },
                verticalOwner = if (appliesRootMotion && config.axisMask.y) {
                    RootMotionLocomotionVerticalOwner.ROOT_MOTION
                } else {
                    RootMotionLocomotionVerticalOwner.PROGRAM
                }
            )
        }

        /**
         * Each ownership flag counts only when root motion applies, and vertical always stays with
         * the program.
         */
        @JvmStatic
        fun fromRuntimeFlags(
            appliesRootMotion: Boolean,
            ownsPlanarMovement: Boolean,
            ownsYawRotation: Boolean
        ): RootMotionLocomotionOwnershipPolicy =
            RootMotionLocomotionOwnershipPolicy(
                planarOwner = if (appliesRootMotion && ownsPlanarMovement) {
                    RootMotionLocomotionPlanarOwner.ROOT_MOTION
                } else {
                    RootMotionLocomotionPlanarOwner.PROGRAM
                },
                yawOwner = if (appliesRootMotion && ownsYawRotation) {
                    RootMotionLocomotionYawOwner.ROOT_MOTION
                } else {
                    RootMotionLocomotionYawOwner.PROGRAM
                },
                verticalOwner = RootMotionLocomotionVerticalOwner.PROGRAM
            )
    }
}
