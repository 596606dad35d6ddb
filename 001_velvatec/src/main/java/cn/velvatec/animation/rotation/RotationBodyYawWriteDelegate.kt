/*
 * A hook that RotationBodyYawWriter tries before its own writes; returning true claims the write
 * and skips the built-in one.
 */
package cn.velvatec.animation.rotation

import net.minecraft.world.entity.LivingEntity

interface RotationBodyYawWriteDelegate {
    fun write(
        entity: LivingEntity,
        source: String,
        targetYawDeg: Float,
        mode: RotationBodyYawWriteMode
    ): Boolean
}
