/*
 * Wraps one Int as SyncData. MapCodec stores it under the "data" field, and StreamCodec writes it
 * as a plain int on the network.
 */
package cn.velvatec.sync

import com.mojang.serialization.Codec
import com.mojang.serialization.MapCodec
import com.mojang.serialization.codecs.RecordCodecBuilder

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec

class IntSyncData(override val data: Int) : SyncData {
    companion object {
        val CODEC: MapCodec<IntSyncData> = RecordCodecBuilder.mapCodec { it.group(
            Codec.INT.fieldOf("data").forGetter(IntSyncData::data),
        ).apply(it, ::IntSyncData) }

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, out SyncData> = StreamCodec.composite(
            ByteBufCodecs.INT,
            IntSyncData::data,
            ::IntSyncData,
        )
    }
    /**
     * Each instance returns the shared companion codecs, which the dispatching codecs in SyncData
     * select by registry entry.
     */
    override val codec: MapCodec<out SyncData> = CODEC
    override val streamCodec: StreamCodec<RegistryFriendlyByteBuf, out SyncData> = STREAM_CODEC
}
