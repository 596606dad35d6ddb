/*
 * Identifies an animation by pairing a ModelIndex with an animation name. It can be serialized as
 * a Codec with model_index and name fields, or as a StreamCodec that writes the model index and
 * then the name as UTF-8.
 */
package cn.velvatec.animation.asset

import cn.velvatec.model.ModelIndex
import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec

data class AnimationIndex(val modelIndex: ModelIndex, val name: String) {
    companion object {
        val CODEC: Codec<AnimationIndex> = RecordCodecBuilder.create { it ->
            it.group(
                ModelIndex.CODEC.fieldOf("model_index").forGetter { it.modelIndex },
                Codec.STRING.fieldOf(("name")).forGetter { it.name }
            ).apply(it, ::AnimationIndex)
        }
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, AnimationIndex> = StreamCodec.composite(
            ModelIndex.STREAM_CODEC, AnimationIndex::modelIndex,
            ByteBufCodecs.STRING_UTF8, AnimationIndex::name, ::AnimationIndex
        )
    }
    /**
     * Joins the two parts with a slash, so an animation named walk prints as "<modelIndex>/walk".
     */
    override fun toString(): String {
        return "$modelIndex/$name"
    }
}
