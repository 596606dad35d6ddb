package cn.velvatec.gas.tag

import com.mojang.serialization.Codec
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec

/**
 * Gameplay Tag 的基础定义：以点号分隔的层级路径。
 */
data class GameplayTag(val path: String) {
    companion object {
        /**
         * Same string mapping as CODEC, but for network buffers; both must stay symmetric so a tag
         * round-trips to an equal path.
         */
        val STEAM_CODEC: StreamCodec<ByteBuf, GameplayTag> = ByteBufCodecs.STRING_UTF8.map(::GameplayTag, GameplayTag::path)

        /**
         * Gameplay Tag 的 [Codec]。
         *
         * 将 Tag 编码为字符串路径（如 `"status.stunned"`），解码时通过
         * [xmap] 双向映射回 [GameplayTag] 实例，实现无损序列化。
         */
        val CODEC: Codec<GameplayTag> = Codec.STRING.xmap(::GameplayTag, GameplayTag::path)

    }

    /**
     * Tag 的层级分段列表，以点号分割路径。
     * 例如 `"status.debuff.burn"` → `["status", "debuff", "burn"]`
     */
    val parts: List<String> = path.split(".")

    /**
     * 判断当前 Tag（实例）是否为另一个 Tag 的子 Tag 或等于该 Tag。
     *
     * @param other 用于比较的基准 Tag
     * @return `true` 若 [other] 是当前 Tag 所在层级的前缀
     */
    fun matches(other: GameplayTag): Boolean {
        // other 的 parts 必须能作为当前 parts 的前缀
        if (other.parts.size > parts.size) return false
        // Whole segments are compared, so "status.stun" does not match "status.stunned" even
        // though the string is a prefix.
        return other.parts == parts.subList(0, other.parts.size)
    }

    /**
     * Returns the bare path so joined or logged tags read like "a.b, c".
     */
    override fun toString(): String = path
}
