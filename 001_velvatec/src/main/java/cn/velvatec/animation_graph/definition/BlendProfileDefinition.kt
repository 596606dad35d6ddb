package cn.velvatec.animation_graph.definition

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

/** Per-bone scales of the blend alpha, named by [id] and chosen by a blend node's blend_profile_id. */
data class BlendProfileDefinition(
    val id: String,
    val entries: List<Entry> = emptyList()
) {
    /** The blend alpha of [boneName] is multiplied by [scale]. */
    data class Entry(
        val boneName: String,
        val scale: Float
    ) {
        companion object {
            /**
             * Both fields are required; a missing bone or scale fails the decode.
             */
            val CODEC: Codec<Entry> = RecordCodecBuilder.create { instance ->
                instance.group(
                    Codec.STRING.fieldOf("bone").forGetter(Entry::boneName),
                    Codec.FLOAT.fieldOf("scale").forGetter(Entry::scale)
                ).apply(instance, ::Entry)
            }
        }
    }

    companion object {
        /**
         * id is required. entries may be left out and then decode as an empty list. Duplicate bone
         * names are kept as given.
         */
        val CODEC: Codec<BlendProfileDefinition> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.STRING.fieldOf("id").forGetter(BlendProfileDefinition::id),
                Entry.CODEC.listOf().optionalFieldOf("entries", emptyList()).forGetter(BlendProfileDefinition::entries)
            ).apply(instance, ::BlendProfileDefinition)
        }
    }
}
