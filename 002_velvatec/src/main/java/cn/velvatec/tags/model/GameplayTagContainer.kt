/*
 * Holds a mutable set of tags. add and remove use exact equality, while has and contains test
 * matching. Both codecs carry the set as a list, so duplicate tags collapse into one on decode.
 */
package cn.velvatec.tags.model

import com.mojang.serialization.Codec
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec

data class GameplayTagContainer(
    private val tags: MutableSet<GameplayTag> = mutableSetOf(),
) {
    fun add(tag: GameplayTag): Boolean = tags.add(tag)

    fun remove(tag: GameplayTag): Boolean = tags.remove(tag)

    /**
     * A linear scan that is true when any stored tag matches the query, so the result follows
     * GameplayTag.matches rather than set membership.
     */
    fun has(tag: GameplayTag): Boolean = tags.any { it.matches(tag) }

    fun contains(tag: GameplayTag): Boolean = has(tag)

    /**
     * Returns a new set, so callers cannot change the container through it.
     */
    fun all(): Set<GameplayTag> = tags.toSet()

    fun isEmpty(): Boolean = tags.isEmpty()

    override fun toString(): String = tags.joinToString(", ")

    companion object {
        val CODEC: Codec<GameplayTagContainer> =
            GameplayTag.CODEC.listOf().xmap(
                { GameplayTagContainer(it.toMutableSet()) },
                { it.tags.toList() },
            )

        val STREAM_CODEC: StreamCodec<ByteBuf, GameplayTagContainer> =
            GameplayTag.STREAM_CODEC.apply(ByteBufCodecs.list()).map(
                { GameplayTagContainer(it.toMutableSet()) },
                { it.tags.toList() },
            )
    }
}
