/*
 * Tells the client to stop one effect instance by its UUID, using ParticleEffects.stop instead of
 * stopEmitting. The wire format is a single UUID, written and read by the two codec methods. The
 * handler queues the call with enqueueWork, so it runs later rather than directly inside the
 * packet callback.
 */
package cn.velvatec.effect.particle.network;

import cn.velvatec.effect.particle.api.ParticleEffects;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record ParticleEffectStopPayload(UUID instanceId) implements CustomPacketPayload {
    public static final Type<ParticleEffectStopPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("dbe", "stop_particle_effect"));

    public static final StreamCodec<FriendlyByteBuf, ParticleEffectStopPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public @NotNull ParticleEffectStopPayload decode(@NotNull FriendlyByteBuf buffer) {
            return new ParticleEffectStopPayload(buffer.readUUID());
        }

        @Override
        public void encode(@NotNull FriendlyByteBuf buffer, ParticleEffectStopPayload value) {
            buffer.writeUUID(value.instanceId());
        }
    };

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleInClient(ParticleEffectStopPayload payload, IPayloadContext context) {
        // The UUID should match the instanceId sent earlier in a play payload; this is the only
        // link between the two requests.
        context.enqueueWork(() -> ParticleEffects.stop(context.player().level(), payload.instanceId()));
    }
}
