/*
 * Lists the kinds of link between packs, with a lowercase-name codec for data files and an
 * ordinal-based codec for network buffers.
 */
package cn.velvatec.pack.graph

import com.mojang.serialization.Codec
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.util.ByIdMap
import net.minecraft.util.StringRepresentable

enum class DependencyType : StringRepresentable {
    HARD,
    SOFT,
    OVERRIDE,
    CONFLICT;

    override fun getSerializedName(): String {
        return this.toString().lowercase()
    }

    companion object {
        val CODEC: Codec<DependencyType> = StringRepresentable.fromEnum { DependencyType.entries.toTypedArray() }
        /**
         * Writes the ordinal; an out-of-range id on read falls back to index zero, HARD, so adding
         * or reordering entries changes the wire format.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, DependencyType> = ByteBufCodecs.idMapper(
            ByIdMap.continuous(
                DependencyType::ordinal,
                DependencyType.entries.toTypedArray(),
                ByIdMap.OutOfBoundsStrategy.ZERO
            ),
            DependencyType::ordinal
        )
    }
}
