/*
 * Moves, rotates or rescales an effect instance that is already playing on the client, addressed
 * by its UUID. The codec writes the UUID, the position, the rotation and the scale in that order.
 * The quaternion goes through the same ParticlePayloadCodecs helpers as the play payload, so both
 * payloads encode rotation the same way. The handler queues ParticleEffects.updateTransform in the
 * player's level.
 */
package cn.velvatec.effect.particle.network;

import cn.velvatec.effect.particle.api.ParticleEffects;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;
import org.joml.Quaternionf;

public record ParticleEffectTransformPayload(UUID instanceId, Vec3 position, Quaternionf rotation, Vec3 scale)
        implements CustomPacketPayload {
    public static final Type<ParticleEffectTransformPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("dbe", "transform_particle_effect"));

    public static final StreamCodec<FriendlyByteBuf, ParticleEffectTransformPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public @NotNull ParticleEffectTransformPayload decode(@NotNull FriendlyByteBuf buffer) {
            // The arguments are evaluated left to right, so the reads happen in the same order
            // that encode writes the fields.
            return new ParticleEffectTransformPayload(buffer.readUUID(), buffer.readVec3(), ParticlePayloadCodecs.readQuaternion(buffer), buffer.readVec3());
        }

        @Override
        public void encode(@NotNull FriendlyByteBuf buffer, ParticleEffectTransformPayload value) {
            buffer.writeUUID(value.instanceId());
            buffer.writeVec3(value.position());
            ParticlePayloadCodecs.writeQuaternion(buffer, value.rotation());
            buffer.writeVec3(value.scale());
        }
    };

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleInClient(ParticleEffectTransformPayload payload, IPayloadContext context) {
        // The full transform is sent each time; a position-only change still carries the rotation
        // and the scale.
        context.enqueueWork(() -> ParticleEffects.updateTransform(context.player().level(), payload.instanceId(), payload.position(), payload.rotation(), payload.scale()));
    }
}
