/*
 * Holds a pack's metadata with its raw files, grouped first by module name and then by entry name,
 * and encodes both for the network.
 */
package cn.velvatec.pack.graph

import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec

data class PackDefinition(
    val meta: PackMetadata,
    val entries: Map<String, Map<String, ByteArray>>
) {
    fun getModules(): Set<String> = entries.keys

    companion object {
        /**
         * Decodes both map levels into LinkedHashMap, keeping the order in which entries were
         * written.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, PackDefinition> = StreamCodec.composite(
            PackMetadata.STREAM_CODEC, PackDefinition::meta,
            ByteBufCodecs.map({ LinkedHashMap(it) }, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.map({ LinkedHashMap(it) }, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.BYTE_ARRAY)), PackDefinition::entries,
            ::PackDefinition
        )
        val LIST_STREAM_CODEC: StreamCodec<ByteBuf, List<PackDefinition>> = STREAM_CODEC.apply(ByteBufCodecs.list())
    }
}
