/*
 * Holds the data an event produces to activate an ability: the event id, an optional source UUID
 * string and string fields. Construction builds an ActionEventPayload and checks it, so values
 * decoded by CODEC or STREAM_CODEC are validated too. CODEC is for data; STREAM_CODEC is a
 * length-bounded network form.
 */
package cn.velvatec.gas.ability

import cn.velvatec.action.trigger.event.ActionEventPayload
import com.mojang.serialization.Codec
import com.mojang.serialization.MapCodec
import com.mojang.serialization.codecs.RecordCodecBuilder
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import java.util.UUID

/**
 * Event-produced activation data.
 *
 * - [event] identifies the triggering event type.
 * - [source] is the source actor UUID string, empty when unknown.
 * - [fields] carries additional string fields of the event payload.
 */
data class EventActivationContext(
    val event: String,
    val source: String,
    val fields: Map<String, String>,
) : ActivationContext {
    override val codec: MapCodec<out ActivationContext> get() = CODEC
    override val streamCodec: StreamCodec<RegistryFriendlyByteBuf, out ActivationContext> get() = STREAM_CODEC

    init {
        // A non-blank source that is not a valid UUID string makes UUID.fromString throw here as
        // well.
        require(payload().validationError() == null) { "Invalid event activation payload" }
    }

    fun payload(): ActionEventPayload {
        // A blank source becomes a null UUID. For example, "" or "  " gives null.
        val sourceId = source.takeUnless(String::isBlank)?.let(UUID::fromString)
        return ActionEventPayload(eventId = event, sourceEntityUuid = sourceId, fields = fields)
    }

    companion object {
        val CODEC: MapCodec<EventActivationContext> = RecordCodecBuilder.mapCodec { instance ->
            instance.group(
                Codec.STRING.fieldOf("event").forGetter(EventActivationContext::event),
                Codec.STRING.optionalFieldOf("source", "").forGetter(EventActivationContext::source),
                Codec.unboundedMap(Codec.STRING, Codec.STRING).fieldOf("fields").forGetter(EventActivationContext::fields),
            ).apply(instance, ::EventActivationContext)
        }

        /**
         * Writes the event (at most 64 chars), the source (at most 36 chars, the length of a
         * canonical UUID string), a varint field count, then each key (128) and value (2048).
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, EventActivationContext> = StreamCodec.of(
            { buffer, value ->
                buffer.writeUtf(value.event, 64)
                buffer.writeUtf(value.source, 36)
                buffer.writeVarInt(value.fields.size)
                value.fields.forEach { (key, field) ->
                    buffer.writeUtf(key, 128)
                    buffer.writeUtf(field, 2048)
                }
            },
            { buffer ->
                val event = buffer.readUtf(64)
                val source = buffer.readUtf(36)
                val size = buffer.readVarInt()
                // Rejects a count above 64 before any field is read.
                require(size in 0..64)
                val fields = LinkedHashMap<String, String>()
                repeat(size) {
                    val key = buffer.readUtf(128)
                    // A repeated key makes put return the earlier value, so the require fails and
                    // decoding stops.
                    require(fields.put(key, buffer.readUtf(2048)) == null)
                }
                EventActivationContext(event, source, fields)
            },
        )
    }
}
