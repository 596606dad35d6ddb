/*
 * Maps one application frame to a resulting movement vector.
 */
package cn.velvatec.animation.root_motion.runtime

import net.minecraft.world.phys.Vec3

interface RootMotionApplicationWrapper {
    fun wrap(frame: RootMotionApplicationFrame): Vec3
}
