/*
 * Carries a request to play a particle effect to the client, converts it to and from bytes, and
 * replays it there through ParticleEffects.burst. The compact constructor cleans up the glow
 * override and the window duration, so the codec and the handler always see defined values.
 * STREAM_CODEC writes the fields in a fixed order and puts a boolean presence flag before the
 * nullable locator and the nullable entity UUID. decode must read them back in exactly that order.
 * handleInClient queues the work with enqueueWork and then picks the entity-anchored or the
 * world-positioned burst overload, depending on whether any attachment target is set.
 */
package cn.velvatec.effect.particle.network;

import cn.velvatec.effect.particle.api.ParticleEffects;
import cn.velvatec.effect.particle.api.ParticleGlowOverride;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;
import org.joml.Quaternionf;

public record ParticleEffectPlayPayload(UUID instanceId, ResourceLocation effectId, Vec3 position, Quaternionf rotation,
        Vec3 scale, String locator, UUID entityId, int entityRuntimeId, boolean followEntity, boolean allowLooping,
        int effectCount, boolean reportSpawnStatus, ParticleGlowOverride glowOverride,
        float windowDurationSeconds) implements CustomPacketPayload {
    /**
     * The wire id for this payload; the sibling payloads in this package use the same "dbe"
     * namespace with a different path.
     */
    public static final Type<ParticleEffectPlayPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("dbe", "play_particle_effect"));

    /**
     * Shortest form: no locator, a null entity UUID and runtime id -1, no following, looping
     * allowed, count 0, no spawn-status report, NONE glow and a zero window. With those values
     * handleInClient takes the world-positioned burst.
     */
    public ParticleEffectPlayPayload(UUID instanceId, ResourceLocation effectId, Vec3 position, Quaternionf rotation, Vec3 scale) {
        this(instanceId, effectId, position, rotation, scale, null, null, -1, false, true, 0, false, ParticleGlowOverride.NONE, 0.0F);
    }

    /**
     * Adds the attachment fields, but keeps count 0, no status report, NONE glow and a zero
     * window.
     */
    public ParticleEffectPlayPayload(UUID instanceId, ResourceLocation effectId, Vec3 position, Quaternionf rotation, Vec3 scale, String locator, UUID entityId, int entityRuntimeId, boolean followEntity, boolean allowLooping) {
        this(instanceId, effectId, position, rotation, scale, locator, entityId, entityRuntimeId, followEntity, allowLooping, 0, false, ParticleGlowOverride.NONE, 0.0F);
    }

    /**
     * Adds effectCount and reportSpawnStatus, but still uses NONE glow and a zero window.
     */
    public ParticleEffectPlayPayload(UUID instanceId, ResourceLocation effectId, Vec3 position, Quaternionf rotation, Vec3 scale, String locator, UUID entityId, int entityRuntimeId, boolean followEntity, boolean allowLooping, int effectCount, boolean reportSpawnStatus) {
        this(instanceId, effectId, position, rotation, scale, locator, entityId, entityRuntimeId, followEntity, allowLooping, effectCount, reportSpawnStatus, ParticleGlowOverride.NONE, 0.0F);
    }

    /**
     * Runs on every construction, including the one in decode, so received data is cleaned up the
     * same way as locally built data.
     */
    public ParticleEffectPlayPayload {
        // Without this, a null override would reach glowOverride().write in encode and fail with a
        // NullPointerException.
        glowOverride = glowOverride == null ? ParticleGlowOverride.NONE : glowOverride;
        // NaN, infinities, zero and negative values all become 0.0F. For example, -2.5F becomes
        // 0.0F, while 3.0F is kept.
        windowDurationSeconds = Float.isFinite(windowDurationSeconds) && windowDurationSeconds > 0.0F ? windowDurationSeconds : 0.0F;
    }

    public static final StreamCodec<FriendlyByteBuf, ParticleEffectPlayPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public @NotNull ParticleEffectPlayPayload decode(@NotNull FriendlyByteBuf buffer) {
            var instanceId = buffer.readUUID();
            var effectId = ResourceLocation.STREAM_CODEC.decode(buffer);
            var position = buffer.readVec3();
            var rotation = ParticlePayloadCodecs.readQuaternion(buffer);
            var scale = buffer.readVec3();
            // If the flag reads false, readUtf is skipped, so the next boolean is read at the
            // right position.
            var hasLocator = buffer.readBoolean();
            var locator = hasLocator ? buffer.readUtf() : null;
            var hasEntityTarget = buffer.readBoolean();
            var entityId = hasEntityTarget ? buffer.readUUID() : null;
            // Read even when no entity UUID was sent, because encode always writes it. A value of
            // -1 still round-trips as a VarInt.
            var entityRuntimeId = buffer.readVarInt();
            var followEntity = buffer.readBoolean();
            var allowLooping = buffer.readBoolean();
            var effectCount = buffer.readVarInt();
            var reportSpawnStatus = buffer.readBoolean();
            var glowOverride = ParticleGlowOverride.read(buffer);
            var windowDurationSeconds = buffer.readFloat();
            // Uses the canonical constructor, so the normalization above is applied again to the
            // decoded values.
            return new ParticleEffectPlayPayload(instanceId, effectId, position, rotation, scale, locator, entityId, entityRuntimeId, followEntity, allowLooping, effectCount, reportSpawnStatus, glowOverride, windowDurationSeconds);
        }

        @Override
        public void encode(@NotNull FriendlyByteBuf buffer, ParticleEffectPlayPayload value) {
            buffer.writeUUID(value.instanceId());
            ResourceLocation.STREAM_CODEC.encode(buffer, value.effectId());
            buffer.writeVec3(value.position());
            ParticlePayloadCodecs.writeQuaternion(buffer, value.rotation());
            buffer.writeVec3(value.scale());
            // The order here must mirror decode step by step; if one side is reordered, the other
            // must change with it.
            buffer.writeBoolean(value.locator() != null);
            if (value.locator() != null) {
                buffer.writeUtf(value.locator());
            }
            buffer.writeBoolean(value.entityId() != null);
            if (value.entityId() != null) {
                buffer.writeUUID(value.entityId());
            }
            buffer.writeVarInt(value.entityRuntimeId());
            buffer.writeBoolean(value.followEntity());
            buffer.writeBoolean(value.allowLooping());
            buffer.writeVarInt(value.effectCount());
            buffer.writeBoolean(value.reportSpawnStatus());
            value.glowOverride().write(buffer);
            buffer.writeFloat(value.windowDurationSeconds());
        }
    };

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleInClient(ParticleEffectPlayPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A locator, an entity UUID or any runtime id of zero or more selects the attached
            // overload. Runtime id 0 counts as a target; -1 does not.
            if (payload.locator() != null || payload.entityId() != null || payload.entityRuntimeId() >= 0) {
                ParticleEffects.burst(context.player().level(), payload.effectId(), payload.position(), payload.rotation(), payload.scale(), payload.locator(), payload.entityId(), payload.entityRuntimeId(), payload.followEntity(), payload.instanceId(), payload.allowLooping(), payload.effectCount(), payload.reportSpawnStatus(), payload.glowOverride(), payload.windowDurationSeconds());
                return;
            }
            // The world-space overload receives no locator, entity or followEntity, so
            // followEntity has no effect when no target is set.
            ParticleEffects.burst(context.player().level(), payload.effectId(), payload.position(), payload.rotation(), payload.scale(), payload.instanceId(), payload.allowLooping(), payload.effectCount(), payload.reportSpawnStatus(), payload.glowOverride(), payload.windowDurationSeconds());
        });
    }

}
