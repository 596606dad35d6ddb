package cn.velvatec.animation.root_motion.policy

import cn.velvatec.animation.root_motion.runtime.RootMotionConfig

/** What a root motion config means at run time: what it extracts, applies and owns. */
data class RootMotionRuntimePolicy(
    val extractsRootMotion: Boolean,
    val appliesRootMotion: Boolean,
    val ownership: RootMotionLocomotionOwnershipPolicy,
    val stripsVanillaHorizontalTravel: Boolean,
) {
    val ownsPlanarMovement: Boolean
        get() = ownership.planarOwner == RootMotionLocomotionPlanarOwner.ROOT_MOTION

    val ownsYawRotation: Boolean
        get() = ownership.yawOwner == RootMotionLocomotionYawOwner.ROOT_MOTION

    /** With exclusive planar authority the body's old planar velocity is dropped, not blended. */
    val clearsExistingPlanarVelocity: Boolean
        get() = stripsVanillaHorizontalTravel

    /** When root motion owns yaw the body's old yaw velocity is dropped, not blended. */
    val clearsExistingYawVelocity: Boolean
        get() = ownsYawRotation

    companion object {
        @JvmStatic
        fun from(config: RootMotionConfig): RootMotionRuntimePolicy {
            val ownership = RootMotionLocomotionOwnershipPolicy.from(config)
            return RootMotionRuntimePolicy(
                extractsRootMotion = config.enabled && config.rootMotionMode.extractsRootMotion(),
                appliesRootMotion = config.enabled && config.rootMotionMode.appliesRootMotion(),
                ownership = ownership,
                stripsVanillaHorizontalTravel = ownership.planarOwner == RootMotionLocomotionPlanarOwner.ROOT_MOTION &&
                    config.exclusivePlanarAuthority,
            )
        }
    }
}
