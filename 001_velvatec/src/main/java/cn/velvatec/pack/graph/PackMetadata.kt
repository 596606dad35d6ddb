/*
 * Holds a pack's descriptive record and its network form. STREAM_CODEC writes the id, version, the
 * three display components and the dependency list in declaration order, then rebuilds the record
 * through the constructor, so the codec order must match the constructor's parameter order.
 */
package cn.velvatec.pack.graph

import io.netty.buffer.ByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.ComponentSerialization
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.resources.ResourceLocation

/**
 * Describes a pack: its node id in the pack graph, version, display texts and the packs it
 * relates to.
 */
data class PackMetadata(
    val id: ResourceLocation,
    val version: String,
    val name: Component,
    val category: Component,
    val description: Component,
    val dependencies: List<PackDependency>,
) {
    companion object {
        /**
         * Components use the context-free stream codec, which needs no registry access, and the
         * dependencies are written as a length-prefixed list of PackDependency entries.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, PackMetadata> = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, PackMetadata::id,
            ByteBufCodecs.STRING_UTF8, PackMetadata::version,
            ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC, PackMetadata::name,
            ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC, PackMetadata::category,
            ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC, PackMetadata::description,
            PackDependency.STREAM_CODEC.apply(ByteBufCodecs.list()), PackMetadata::dependencies,
            ::PackMetadata
        )
    }
}
