/*
 * Immutable result of one source step: a world-space displacement and a yaw change; ZERO means no
 * motion.
 */
package cn.velvatec.animation.root_motion.source

import net.minecraft.world.phys.Vec3

/**
 * RootMotion输出（每帧步进的结果）
 * deltaPosWorld: 世界系位移增量
 * deltaYaw: 朝向增量
 */

data class RootMotionFrame(
    val deltaPosWorld: Vec3,
    val deltaYaw: Double
) {
    companion object {
        val ZERO = RootMotionFrame(Vec3.ZERO, 0.0)
    }
}
