/*
 * One root-motion application for an entity: raw and applied deltas, combined movement and config.
 */
package cn.velvatec.animation.root_motion.runtime

import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

data class RootMotionApplicationFrame(
    val entity: Entity,
    val rawRootMotionDelta: Vec3,
    val appliedRootMotionDelta: Vec3,
    val combinedDeltaMovement: Vec3,
    val config: RootMotionConfig
)
