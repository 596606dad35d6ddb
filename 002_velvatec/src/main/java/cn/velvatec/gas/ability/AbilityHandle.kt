package cn.velvatec.gas.ability

import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec

/** Handle of an ability spec granted to one ability system component. */
data class AbilityHandle(val id: Int) {
    /**
     * Small non-negative ids take one or two bytes, while any negative id takes five.
     */
    companion object {
        /** The handle travels as its id, a var-int. */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<ByteBuf, AbilityHandle> =
            ByteBufCodecs.VAR_INT.map(::AbilityHandle, AbilityHandle::id)
    }
}
