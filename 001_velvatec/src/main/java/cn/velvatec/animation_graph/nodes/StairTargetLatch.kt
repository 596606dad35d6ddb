/*
 * Stores one latched stair target with its edge data and a tick count. Nothing here counts the
 * ticks down, so callers must replace the latch with a copy.
 */
package cn.velvatec.animation_graph.nodes

import net.minecraft.world.phys.Vec3

/**
 * 锁住一次楼梯目标命中，并在剩余 tick 内保持该目标。
 */
internal data class StairTargetLatch(
    val targetGround: Vec3? = null,
    val edgeWorld: Vec3? = null,
    val edgeDistance: Double = Double.NaN,
    val heightDelta: Double = Double.NaN,
    val holdTicksRemaining: Int = 0
) {
    fun isActive(onGround: Boolean, jumping: Boolean, allowAirborneContinuation: Boolean = false): Boolean {
        // The latch is active only when it has a target, ticks remain, the entity is not jumping,
        // and it is on the ground or airborne continuation is allowed. With the default flag, an
        // airborne latch is inactive.
        return targetGround != null &&
            holdTicksRemaining > 0 &&
            !jumping &&
            (onGround || allowAirborneContinuation)
    }
}
