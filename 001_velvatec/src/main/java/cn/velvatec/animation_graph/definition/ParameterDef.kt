/*
 * Describes one graph parameter and its codec; the default is kept as an untyped Dynamic, so
 * decoding does not check it against the declared type.
 */
package cn.velvatec.animation_graph.definition

import com.mojang.serialization.Codec
import com.mojang.serialization.Dynamic
import com.mojang.serialization.codecs.RecordCodecBuilder

/** A parameter the graph reads: its type, whether it is synced to clients, and its default. */
data class ParameterDef(
    val type: ParameterType,
    val networked: Boolean = false,
    val defaultValue: Dynamic<*>? = null
) {
    companion object {
        /**
         * PASSTHROUGH keeps the default in whatever format it was read from; an absent key becomes
         * a null default, and a null default is left out on encode.
         */
        val CODEC: Codec<ParameterDef> = RecordCodecBuilder.create { instance ->
            instance.group(
                ParameterType.CODEC.fieldOf("type").forGetter(ParameterDef::type),
                Codec.BOOL.optionalFieldOf("networked", false).forGetter(ParameterDef::networked),
                Codec.PASSTHROUGH.optionalFieldOf("default").forGetter { java.util.Optional.ofNullable(it.defaultValue) }
            ).apply(instance) { type, networked, default -> ParameterDef(type, networked, default.orElse(null)) }
        }
    }
}
