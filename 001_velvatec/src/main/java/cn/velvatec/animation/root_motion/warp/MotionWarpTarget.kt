package cn.velvatec.animation.root_motion.warp

import net.minecraft.world.phys.Vec3

/**
 * A named world-space point a motion warp steers the root towards. [cachedWorldPosition] is the
 * last position resolved for a moving target and wins over the fixed [staticPosition].
 */
data class MotionWarpTarget(
    val staticPosition: Vec3? = null,
    @Volatile var cachedWorldPosition: Vec3? = null,
)
