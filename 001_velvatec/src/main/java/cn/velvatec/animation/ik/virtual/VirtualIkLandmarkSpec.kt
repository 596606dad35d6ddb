package cn.velvatec.animation.ik.virtual

import net.minecraft.world.phys.Vec3

/**
 * A point of the virtual chain, read off a bone of the posed model: its pivot when [endpoint] is
 * null, the pivot moved by [localOffset] (bone rest space) for EXPLICIT_LOCAL, or an end of the
 * long axis of the bone's cubes for the AXIS_* endpoints; the NEAR/FAR_OTHER ends are judged
 * against [otherBoneName]'s pivot.
 */
data class VirtualIkLandmarkSpec(
    val boneName: String,
    val endpoint: VirtualIkCubeEndpoint? = null,
    val localOffset: Vec3 = Vec3.ZERO,
    val otherBoneName: String? = null,
)
