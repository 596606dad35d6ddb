package cn.velvatec.sync

import cn.velvatec.registry.DbeRegistries

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.world.level.Level

/**
 * Resolves the object a [SyncData] points at in a level, e.g. the entity with a synced id. Types
 * are registered in [DbeRegistries.SYNCER_TYPE] and travel over the network by their registry key.
 */
fun interface SyncerType<T> {
    /**
     * Returns null when the level holds no matching object.
     */
    fun getSyncer(level: Level, data: SyncData): T?

    companion object {
        // Encodes a type by its id in the SYNCER_TYPE registry, so both sides need the same
        // registrations.
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, SyncerType<*>> =
            ByteBufCodecs.registry(DbeRegistries.SYNCER_TYPE.key())
    }
}
