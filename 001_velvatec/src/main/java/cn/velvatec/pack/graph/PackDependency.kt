/*
 * Pairs a pack's resource id with the kind of dependency on it, and gives one codec for data files
 * and one for network buffers.
 */
package cn.velvatec.pack.graph

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.resources.ResourceLocation

class PackDependency(
    val id: ResourceLocation,
    val type: DependencyType
) {
    companion object {
        /**
         * Expects an object with fields "id" and "type", so {"id": "ns:pack", "type": "soft"}
         * decodes to a SOFT dependency on ns:pack.
         */
        val CODEC: Codec<PackDependency> = RecordCodecBuilder.create { instance ->
            instance.group(
                ResourceLocation.CODEC.fieldOf("id").forGetter(PackDependency::id),
                DependencyType.CODEC.fieldOf("type").forGetter(PackDependency::type)
            ).apply(instance, ::PackDependency)
        }
        val STREAM_CODEC: StreamCodec<ByteBuf, PackDependency> = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, PackDependency::id,
            DependencyType.STREAM_CODEC, PackDependency::type,
            ::PackDependency
        )
    }
}
