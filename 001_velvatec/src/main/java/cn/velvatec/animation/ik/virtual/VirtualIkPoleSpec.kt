package cn.velvatec.animation.ik.virtual

import net.minecraft.world.phys.Vec3

/** The pole of a virtual chain: [landmark] is read in LANDMARK mode, [direction] in FIXED_DIRECTION mode. */
data class VirtualIkPoleSpec(
    val mode: VirtualIkPoleMode,
    val landmark: VirtualIkLandmarkSpec? = null,
    val direction: Vec3? = null,
)
