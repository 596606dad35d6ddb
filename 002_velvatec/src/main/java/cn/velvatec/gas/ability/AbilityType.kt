package cn.velvatec.gas.ability

import cn.velvatec.registry.DbeRegistries
import cn.velvatec.tags.model.GameplayTagContainer
import com.mojang.serialization.Codec
import com.mojang.serialization.MapCodec
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.resources.ResourceLocation

/**
 * 能力类型（描述符模式）
 *
 * 通过内部 [Serializer] 设计保持与数据驱动业务体系的兼容。
 *
 * # 核心思想
 * - **描述符**：存储配置/元数据（如 [instancingPolicy]），不持有实例状态。
 * - **实例**：真正执行技能逻辑的对象，由运行时通过 [create] 创建。
 *
 * @property instancingPolicy 实例化策略（默认单角色独有）
 * @property tags 资源标签容器（用于标记能力阻断、免疫、激活等规则）
 * @property provider 实例工厂函数，由具体子类型注入
 */
class AbilityType<A : Ability>(
    val instancingPolicy: AbilityInstancingPolicy = AbilityInstancingPolicy.INSTANCED_PER_ACTOR,
    val tags: GameplayTagContainer = GameplayTagContainer(),
    private val provider: () -> A
) {

    /**
     * Written only by AbilityTypeManager; it is kept even after the type is replaced, so getKey
     * can still resolve a stale instance.
     */
    internal var registeredKey: ResourceLocation? = null

    /** 数字 ID（网络同步 / 快速查找时用，归 AbilityTypeManager 管理） */
    var id: Int = -1
        /**
         * Stays -1 until registration; the manager keeps it when re-registering or replacing the
         * same key.
         */
        internal set

    /** 字符串 Key（持久化 / 语义标识，如 dbe:basic_attack） */
    val registryKey: ResourceLocation
        get() = registeredKey ?: AbilityTypeManager.getKey(this) ?: error("技能类型尚未注册")

    fun create(): A = provider()

    /**
     * A Serializer is the data-driven form of a type; CODEC picks the concrete codec by the name
     * under which that codec is registered.
     */
    interface Serializer {

        val codec: MapCodec<out Serializer>

        fun create(): AbilityType<*>

        companion object {
            /**
             * 技能类型的序列化器 Codec
             */
            val CODEC: Codec<Serializer> = DbeRegistries
                .ABILITY_TYPE_CODEC
                .byNameCodec()
                .dispatch({ it.codec }, { it })
        }
    }

    /**
     * Decoding looks the key up in the current registry, so both sides must have registered the
     * same keys or decoding throws.
     */
    companion object {
        /**
         * 网络同步流编解码器
         *
         * 使用资源定位符（ResourceLocation）而非数字 ID 进行序列化传输，
         * 未知 Key 会抛出异常。
         *
         * 编码流程：AbilityType 实例 → `registryKey`（ResourceLocation） → 网络传输
         * 解码流程：网络缓冲区 → ResourceLocation → `AbilityTypeManager` 查表获取实例
         *
         * @see AbilityTypeManager.getAbilityType
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, AbilityType<*>> = ResourceLocation.STREAM_CODEC.map(
            { key ->
                AbilityTypeManager.getAbilityType(key)
                    ?: throw IllegalArgumentException("Unknown ability type: $key")
            }, { it.registryKey }
        )
    }
}
