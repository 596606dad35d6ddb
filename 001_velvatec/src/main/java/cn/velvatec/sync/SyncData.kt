/*
 * Defines the polymorphic value a syncer carries, where each implementation exposes its own
 * MapCodec and StreamCodec. CODEC writes the implementation's codec name from
 * DbeRegistries.SYNC_DATA_CODEC beside its fields. STREAM_CODEC sends a registry id from
 * SYNC_DATA_STREAM_CODEC before the data, so every implementation's codecs must be registered in
 * both registries.
 */
package cn.velvatec.sync

import cn.velvatec.registry.DbeRegistries

import com.mojang.serialization.Codec
import com.mojang.serialization.MapCodec

import java.util.function.Function

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs

interface SyncData {
    val data: Any

    val codec: MapCodec<out SyncData>
    val streamCodec: StreamCodec<RegistryFriendlyByteBuf, out SyncData>

    companion object {
        val CODEC: Codec<SyncData> =
            DbeRegistries.SYNC_DATA_CODEC.byNameCodec()
                .dispatch(SyncData::codec, Function.identity<MapCodec<out SyncData>>())
        // Built lazily, so the registry lookup happens on first use rather than when the companion
        // loads.
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, SyncData> = NeoForgeStreamCodecs.lazy {
            ByteBufCodecs.registry(DbeRegistries.SYNC_DATA_STREAM_CODEC.key())
                .dispatch(SyncData::streamCodec, Function.identity<StreamCodec<RegistryFriendlyByteBuf, out SyncData>>())
        }
    }
}
