package cn.velvatec.gas.tag

import com.mojang.serialization.Codec
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec

/**
 * 可变的 Gameplay Tag 容器，管理一组 [GameplayTag]。
 *
 * 内部以 [LinkedHashSet] 保证无重复且保持插入顺序，支持层级匹配查询。
 *
 * @property tags 当前容器中持有的 Tag 集合
 */
data class GameplayTagContainer(
    private val tags: MutableSet<GameplayTag> = mutableSetOf()
) {
    /**
     * Both codecs send the set as a list; on decode duplicates collapse, so the decoded size can
     * be smaller than the sent list.
     */
    companion object {
        /**
         * [GameplayTagContainer] 的 [Codec]。
         *
         * 以列表形式序列化容器中的 Tag，解码时将列表
         * 转换回可变 [MutableSet]。
         */
        val CODEC: Codec<GameplayTagContainer> =
            GameplayTag.CODEC.listOf().xmap(
                { list -> GameplayTagContainer(list.toMutableSet()) },
                { container -> container.tags.toList() }
            )

        /**
         * Encoding order follows the set's iteration order, which the default mutableSetOf keeps
         * as insertion order.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, GameplayTagContainer> =
            GameplayTag.STEAM_CODEC.apply(ByteBufCodecs.list()).map(
                { list -> GameplayTagContainer(list.toMutableSet()) },
                { container -> container.tags.toList() }
            )
    }

    /**
     * 向容器中添加一个 Tag。
     *
     * @param tag 要添加的 Tag
     * @return `true` 表示添加前该 Tag 不存在（新增成功）
     */
    fun add(tag: GameplayTag): Boolean = tags.add(tag)

    /**
     * 从容器中移除一个 Tag。
     *
     * @param tag 要移除的 Tag
     * @return `true` 表示该 Tag 原本存在并已被移除
     */
    fun remove(tag: GameplayTag): Boolean = tags.remove(tag)

    /**
     * 判断容器中是否持有指定 Tag（含层级匹配）。
     *
     * 支持层级语义：若容器中包含 `"status.debuff.burn"`，
     * 查询 `"status.debuff"` 也会返回 `true`。
     *
     * @param tag 要查询的 Tag（可为父级前缀）
     * @return `true` 表示容器中有该 Tag 或其子 Tag
     */
    fun has(tag: GameplayTag): Boolean = tags.any { it.matches(tag) }

    /**
     * 获取容器中所有 Tag 的快照视图。
     *
     * @return 容器内 Tag 集合的只读副本
     */
    fun all(): Set<GameplayTag> = tags.toSet()

    /**
     * 判断容器是否为空（不包含任何 Tag）。
     *
     * @return `true` 表示容器中无 Tag
     */
    fun isEmpty(): Boolean = tags.isEmpty()

    /**
     * Tags are separated by ", " and an empty container yields an empty string.
     */
    override fun toString(): String {
        return tags.joinToString(", ")
    }

    /**
     * Hierarchical, not exact: a container holding "status.debuff.burn" contains "status.debuff"
     * too, unlike a plain set lookup.
     */
    fun contains(tag: GameplayTag): Boolean {
        return has(tag)
    }
}
