/*
 * Wraps a dot-separated tag path as a value whose equality and hash come from the path string
 * alone. Matching goes through the registry and name rules, and both codecs carry the tag as that
 * bare string.
 */
package cn.velvatec.tags.model

import cn.velvatec.tags.asset.GameplayTagNameRules
import cn.velvatec.tags.registry.GameplayTagRegistry
import com.mojang.serialization.Codec
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec

data class GameplayTag(
    val path: String,
) {
    val parts: List<String> = path.split(".")

    /**
     * Both paths go through GameplayTagRegistry.resolve before comparison, and the false flag is
     * passed unchanged to the name rules.
     */
    infix fun matches(other: GameplayTag): Boolean = GameplayTagNameRules.matches(
        GameplayTagRegistry.resolve(path),
        GameplayTagRegistry.resolve(other.path),
        false,
    )

    override fun toString(): String = path

    companion object {
        val STREAM_CODEC: StreamCodec<ByteBuf, GameplayTag> =
            ByteBufCodecs.STRING_UTF8.map(::GameplayTag, GameplayTag::path)

        val CODEC: Codec<GameplayTag> = Codec.STRING.xmap(::GameplayTag, GameplayTag::path)
    }
}
