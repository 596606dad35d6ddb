/*
 * Holds per-axis flags choosing which root-motion components apply, plus a network codec to send
 * them; by default x, z and yaw are on and y is off.
 */
package cn.velvatec.animation.root_motion.policy

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec

data class RootMotionAxisMask(
    val x: Boolean = true,
    val y: Boolean = false,
    val z: Boolean = true,
    val yaw: Boolean = true,
) {
    companion object {
        @JvmStatic
        val NONE = RootMotionAxisMask(false, false, false, false)

        /**
         * Writes the four flags as booleans in the order x, y, z, yaw, and reads them back in that
         * same order.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, RootMotionAxisMask> =
            StreamCodec.composite(
                ByteBufCodecs.BOOL, RootMotionAxisMask::x,
                ByteBufCodecs.BOOL, RootMotionAxisMask::y,
                ByteBufCodecs.BOOL, RootMotionAxisMask::z,
                ByteBufCodecs.BOOL, RootMotionAxisMask::yaw
            ) { xA, yA, zA, yawA -> RootMotionAxisMask(xA, yA, zA, yawA) }
    }
}
