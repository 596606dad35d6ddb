/*
 * Tells the client to stop emitting from one running effect instance, which is identified only by
 * its UUID. On the wire it is a single UUID. Its type id is separate from the full stop payload,
 * so the two requests are sent and handled independently. The handler queues the work and calls
 * ParticleEffects.stopEmitting in the receiving player's level.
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

public record ParticleEffectStopEmittingPayload(UUID instanceId) implements CustomPacketPayload {
    public static final Type<ParticleEffectStopEmittingPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("dbe", "stop_emitting_particle_effect"));

    public static final StreamCodec<FriendlyByteBuf, ParticleEffectStopEmittingPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public @NotNull ParticleEffectStopEmittingPayload decode(@NotNull FriendlyByteBuf buffer) {
            return new ParticleEffectStopEmittingPayload(buffer.readUUID());
        }

        @Override
        public void encode(@NotNull FriendlyByteBuf buffer, ParticleEffectStopEmittingPayload value) {
            buffer.writeUUID(value.instanceId());
        }
    };

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleInClient(ParticleEffectStopEmittingPayload payload, IPayloadContext context) {
        // context.player() is read inside the queued task, so the level used is the player's level
        // at the time the work runs.
        context.enqueueWork(() -> ParticleEffects.stopEmitting(context.player().level(), payload.instanceId()));
    }
}
