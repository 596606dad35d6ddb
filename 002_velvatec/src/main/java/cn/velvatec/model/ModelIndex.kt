/*
 * Identifies a model by a kind string plus a resource location, with equality over both fields;
 * the factories here produce "entity", "block" and "item". The companion builds indices from
 * registry keys and encodes them both for the network and for serialized data. It also parses the
 * "[type]namespace:path" text that toString produces, so the two round-trip.
 */
package cn.velvatec.model

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.EntityType
import net.minecraft.world.item.Item
import net.minecraft.world.level.block.entity.BlockEntityType

data class ModelIndex(val type: String, val location: ResourceLocation) {

    companion object {
        @JvmStatic
        val STREAM_CODEC: StreamCodec<in RegistryFriendlyByteBuf, ModelIndex> = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ModelIndex::type,
            ResourceLocation.STREAM_CODEC, ModelIndex::location,
            ::ModelIndex
        )

        @JvmStatic
        val EMPTY: ModelIndex
            get() = ModelIndex("null", ResourceLocation.fromNamespaceAndPath("minecraft", "empty"))

        @JvmStatic
        fun of(type: EntityType<*>): ModelIndex {
            val key = BuiltInRegistries.ENTITY_TYPE.getKey(type)
            return ModelIndex("entity", key)
        }

        @JvmStatic
        fun of(type: BlockEntityType<*>): ModelIndex {
            // The registry lookup returns a nullable key here, so an unregistered block entity
            // type fails with a NullPointerException.
            val key = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type)!!
            return ModelIndex("block", key)
        }

        @JvmStatic
        fun of(item: Item): ModelIndex {
            val key = BuiltInRegistries.ITEM.getKey(item)
            return ModelIndex("item", key)
        }

        @JvmStatic
        val CODEC: Codec<ModelIndex> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.STRING.fieldOf("type").forGetter { it.type },
                ResourceLocation.CODEC.fieldOf("path").forGetter { it.location }
            ).apply(instance, ::ModelIndex)
        }

        @JvmStatic
        fun parse(raw: String): ModelIndex? {
            // For example, " [entity]dbe:default " trims to the groups "entity" and "dbe:default".
            // A missing bracket or an empty remainder gives null.
            val match = Regex("^\\[([^]]+)](.+)$").matchEntire(raw.trim()) ?: return null
            // A malformed location makes parse return null instead of throwing.
            val location = runCatching { ResourceLocation.parse(match.groupValues[2]) }.getOrNull() ?: return null
            return ModelIndex(match.groupValues[1], location)
        }
    }

    fun isPlayer(): Boolean {
        return type == "entity" && location == ResourceLocation.withDefaultNamespace("player")
    }

    fun getDisplayName(): String = when {
        ModelDefaultHumanoid.isAnimatedPlayer(this) -> Component.translatable("screen.dbe_npc.workspace.player.model.animated_vanilla").string
        ModelDefaultHumanoid.isGenericHumanoid(this) -> Component.translatable("screen.dbe_npc.model.generic_humanoid").string
        else -> location.path.substringAfterLast('/')
    }

    override fun toString() = "[$type]$location"
}
