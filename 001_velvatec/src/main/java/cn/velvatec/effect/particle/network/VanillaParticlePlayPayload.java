/*
 * Describes one burst of vanilla particles sent from server to client and spawned on the client.
 * On the server, send clamps the count and speed, copies the rotation and sends the packet to
 * players within 64 blocks of the entity or origin. The codec writes the fields in a fixed order,
 * with a presence flag before each optional value. On the main client thread, handleInClient
 * parses the options string, resolves an anchor matrix from the entity and locator, and spawns the
 * particles with random offsets in a rotated box.
 */
package cn.velvatec.effect.particle.network;

import cn.velvatec.DbeCore;
import cn.velvatec.effect.particle.client.ParticleAnchorResolver;
import cn.velvatec.effect.particle.internal.ParticleUtilKt;

import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public record VanillaParticlePlayPayload(
        ResourceLocation effectId,
        String options,
        Vec3 position,
        Quaternionf rotation,
        int count,
        Vec3 spread,
        double speed,
        String locator,
        UUID entityId,
        int entityRuntimeId
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<VanillaParticlePlayPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("dbe", "play_vanilla_particle"));

    /**
     * decode must read fields in exactly the order encode writes them; any mismatch would misread
     * every field after it.
     */
    public static final StreamCodec<FriendlyByteBuf, VanillaParticlePlayPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public @NotNull VanillaParticlePlayPayload decode(@NotNull FriendlyByteBuf buffer) {
            ResourceLocation effectId = ResourceLocation.STREAM_CODEC.decode(buffer);
            String options = buffer.readUtf();
            Vec3 origin = buffer.readVec3();
            Quaternionf rotation = ParticlePayloadCodecs.readQuaternion(buffer);
            int count = buffer.readVarInt();
            Vec3 spread = buffer.readVec3();
            double speed = buffer.readDouble();
            // A true flag means a value follows, so a null locator or entity UUID survives the
            // round trip as null.
            String locator = buffer.readBoolean() ? buffer.readUtf() : null;
            UUID entityId = buffer.readBoolean() ? buffer.readUUID() : null;
            // The runtime id is written every time, even when no entity is attached; -1 marks that
            // case.
            int entityRuntimeId = buffer.readVarInt();
            return new VanillaParticlePlayPayload(effectId, options, origin, rotation, count, spread, speed, locator, entityId, entityRuntimeId);
        }

        @Override
        public void encode(@NotNull FriendlyByteBuf buffer, VanillaParticlePlayPayload payload) {
            ResourceLocation.STREAM_CODEC.encode(buffer, payload.effectId());
            buffer.writeUtf(payload.options());
            buffer.writeVec3(payload.position());
            ParticlePayloadCodecs.writeQuaternion(buffer, payload.rotation());
            buffer.writeVarInt(payload.count());
            buffer.writeVec3(payload.spread());
            buffer.writeDouble(payload.speed());
            buffer.writeBoolean(payload.locator() != null);
            if (payload.locator() != null) buffer.writeUtf(payload.locator());
            buffer.writeBoolean(payload.entityId() != null);
            if (payload.entityId() != null) buffer.writeUUID(payload.entityId());
            buffer.writeVarInt(payload.entityRuntimeId());
        }
    };

    /**
     * Count is clamped to 1..64 (0 becomes 1, 100 becomes 64) and a negative speed becomes 0. A
     * null options string becomes "" because writeUtf needs a string.
     */
    public static void send(ServerLevel level, ResourceLocation effectId, String options, Vec3 localOrigin,
                            Quaternionf localRotation, int count, Vec3 localSpread, double speed,
                            String locator, Entity entity) {
        Vec3 position = entity != null ? entity.position() : localOrigin;
        // The rotation is copied, so if the caller later changes its quaternion, the queued
        // payload is not affected.
        PacketDistributor.sendToPlayersNear(level, null, position.x, position.y, position.z, 64.0,
                new VanillaParticlePlayPayload(effectId, options == null ? "" : options, localOrigin, new Quaternionf(localRotation),
                        Math.max(1, Math.min(64, count)), localSpread, Math.max(0.0, speed), locator,
                        entity != null ? entity.getUUID() : null, entity != null ? entity.getId() : -1));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleInClient(final VanillaParticlePlayPayload payload, final IPayloadContext context) {
        // enqueueWork runs the spawning on the main client thread, where the level and particle
        // engine are used.
        context.enqueueWork(() -> {
            Level level = context.player().level();
            if (!(level instanceof ClientLevel clientLevel)) return;
            ParticleOptions options;
            // An options string that cannot be parsed is logged and the whole burst is dropped.
            try {
                options = ParticleUtilKt.createParticleByString(clientLevel.registryAccess(), payload.effectId().toString(), payload.options());
            } catch (RuntimeException e) {
                DbeCore.LOGGER.warn("[粒子] 原版粒子参数无效: {}", payload.effectId(), e);
                return;
            }
            Entity entity = findEntity(clientLevel, payload.entityRuntimeId(), payload.entityId());
            // Without a locator, an attached entity's position anchors the burst; with no entity,
            // the identity matrix keeps position and rotation in world space.
            Matrix4f anchorTransform = payload.locator() == null
                    ? (entity != null
                            ? new Matrix4f().translation((float) entity.getX(), (float) entity.getY(), (float) entity.getZ())
                            : new Matrix4f())
                    : ParticleAnchorResolver.resolveMatrix(entity, payload.locator());
            // Moves the payload position from anchor space into world space. With the identity
            // matrix, the position stays unchanged.
            Vector3f origin = anchorTransform.transformPosition(new Vector3f((float) payload.position().x,
                    (float) payload.position().y, (float) payload.position().z));
            // Applies the anchor's rotation first and then the payload rotation, normalized so
            // later transforms do not scale vectors.
            Quaternionf rotation = anchorTransform.getNormalizedRotation(new Quaternionf())
                    .mul(payload.rotation()).normalize();
            // A negative spread on an axis is treated as 0, meaning no scatter on that axis.
            Vector3f spread = new Vector3f((float) Math.max(0, payload.spread().x),
                    (float) Math.max(0, payload.spread().y), (float) Math.max(0, payload.spread().z));
            Random random = new Random();
            // decode does not clamp, so the handler applies the same 1..64 and non-negative speed
            // bounds again.
            int count = Math.max(1, Math.min(64, payload.count()));
            double speed = Math.max(0.0, payload.speed());
            for (int index = 0; index < count; index++) {
                // Each axis gets a uniform value in [-spread, spread); a spread.x of 0.5 gives x
                // in [-0.5, 0.5). The offset box is then rotated into world space.
                Vector3f offset = new Vector3f((random.nextFloat() * 2f - 1f) * spread.x,
                        (random.nextFloat() * 2f - 1f) * spread.y,
                        (random.nextFloat() * 2f - 1f) * spread.z);
                rotation.transform(offset);
                // Velocity points along local +Z and is the same for every particle; with the
                // identity rotation and speed 0.2 it is (0, 0, 0.2).
                Vector3f velocity = rotation.transform(new Vector3f(0f, 0f, (float) speed));
                Minecraft.getInstance().particleEngine.createParticle(options,
                        origin.x + offset.x, origin.y + offset.y, origin.z + offset.z,
                        velocity.x, velocity.y, velocity.z);
            }
        });
    }

    // Looks up by runtime id first; falls back to a UUID scan when the id is missing or points to another entity.
    private static Entity findEntity(ClientLevel level, int entityId, UUID entityUuid) {
        // A negative runtime id skips the direct lookup. When the UUID is null, any entity found
        // by id is accepted.
        Entity byId = entityId >= 0 ? level.getEntity(entityId) : null;
        if (matches(byId, entityUuid)) return byId;
        if (entityUuid == null) return null;
        for (Entity entity : level.entitiesForRendering()) {
            if (entityUuid.equals(entity.getUUID())) return entity;
        }
        return null;
    }

    /**
     * A null UUID accepts any non-null entity; otherwise the UUIDs must be equal.
     */
    private static boolean matches(Entity entity, UUID entityUuid) {
        return entity != null && (entityUuid == null || entityUuid.equals(entity.getUUID()));
    }
}
