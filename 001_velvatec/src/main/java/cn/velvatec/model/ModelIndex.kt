/*
 * ModelIndex pairs a type string with a ResourceLocation and supplies a network codec, a data
 * codec, text parsing and registry-based factories. toString writes "[type]location" and parse
 * reads that form back, so the two round-trip. Data class equality covers both fields, so equal
 * pairs match in set and map lookups.
 */
package cn.velvatec.model

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.EntityType
import net.minecraft.world.item.Item
import net.minecraft.world.level.block.entity.BlockEntityType

/**
 * 模型索引类。
 *
 * 模型索引包含了模型的类型与id，用于向所有者提供模型。
 *
 * @property type  模型类型，如entity、item等
 * @property location  模型id
 */
data class ModelIndex(
    val type: String,
    val location: ResourceLocation,
) {
    companion object {
        /**
         * 模型索引的网络编码解码器。
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<in RegistryFriendlyByteBuf, ModelIndex> = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ModelIndex::type,
            ResourceLocation.STREAM_CODEC, ModelIndex::location,
            ::ModelIndex
        )

        /**
         * The location is serialized under the key "path", not "location", so stored data must use
         * that key.
         */
        @JvmStatic
        val CODEC: Codec<ModelIndex> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.STRING.fieldOf("type").forGetter { it.type },
                ResourceLocation.CODEC.fieldOf("path").forGetter(ModelIndex::location),
            ).apply(instance, ::ModelIndex)
        }

        /**
         * Because this is a getter, each access builds a new instance, but data class equality
         * still makes all of them equal.
         */
        @JvmStatic
        val EMPTY: ModelIndex get() =
            ModelIndex("null", ResourceLocation.fromNamespaceAndPath("minecraft", "empty"))

        @JvmStatic
        fun parse(raw: String): ModelIndex? {
            // For example, "[entity]minecraft:zombie" gives group 1 "entity" and group 2
            // "minecraft:zombie". Input without a leading bracketed type returns null, and the
            // type must be non-empty and free of ']'.
            val match = Regex("""^\[([^]]+)](.+)$""").matchEntire(raw.trim()) ?: return null
            // A location that ResourceLocation.parse rejects becomes null rather than an
            // exception.
            val location = runCatching { ResourceLocation.parse(match.groupValues[2]) }.getOrNull() ?: return null
            return ModelIndex(match.groupValues[1], location)
        }

        /**
         * 构造entity模型索引
         */
        @JvmStatic
        fun of(type: EntityType<*>): ModelIndex {
            val id = BuiltInRegistries.ENTITY_TYPE.getKey(type)
            return ModelIndex("entity", id)
        }

        /**
         * 构造blockentity模型索引
         */
        @JvmStatic
        fun of(type: BlockEntityType<*>): ModelIndex {
            val id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type)!!
            return ModelIndex("block", id)
        }

        /**
         * 构造item模型索引
         */
        @JvmStatic
        fun of(item: Item): ModelIndex {
            val id = BuiltInRegistries.ITEM.getKey(item)
            return ModelIndex("item", id)
        }
    }

    /** 检查这个模型索引是否为玩家模型索引。 */
    fun isPlayer(): Boolean =
        type == "entity" && location == ResourceLocation.withDefaultNamespace("player")

    /** The name shown for the model: the last segment of its id, e.g. "zombie" for minecraft:entity/zombie. */
    val displayName: String get() = location.path.substringAfterLast('/')

    /**
     * Mirrors the form parse accepts: ModelIndex("entity", minecraft:zombie) prints
     * "[entity]minecraft:zombie".
     */
    override fun toString(): String = "[$type]$location"
}
