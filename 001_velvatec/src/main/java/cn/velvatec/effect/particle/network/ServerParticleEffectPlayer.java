/*
 * Turns server-side calls to play, stop, stop emitting or move a particle effect into network
 * payloads for clients, and does no rendering itself. Each short playEffect overload fills in
 * defaults and forwards to one of two full overloads: one for a world position and one for an
 * effect attached to an entity. Play packets go only to players within 64 blocks of the send
 * point. Stop, stop-emitting and transform packets go to every player in the dimension. Each
 * method throws IllegalStateException when given a level that is not a ServerLevel.
 */
package cn.velvatec.effect.particle.network;

import cn.velvatec.effect.particle.api.ParticleGlowOverride;
import cn.velvatec.effect.particle.common.IParticleEffectPlayer;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;

/**
 * 服务端粒子效果包装器
 *
 * <p>在服务端调用此类的方法时，实际上是向客户端发送播放指令。
 */
public class ServerParticleEffectPlayer implements IParticleEffectPlayer {
    /**
     * 默认的发送半径（方块）
     */
    private static final double DEFAULT_SEND_RADIUS = 64.0;

    /**
     * Defaults are an identity rotation and a unit scale of (1, 1, 1), so the effect plays at its
     * authored size and orientation.
     */
    @Override
    public UUID playEffect(Level level, ResourceLocation effectId, Vec3 position) {
        return playEffect(level, effectId, position, new Quaternionf(), new Vec3(1, 1, 1));
    }

    @Override
    public UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation) {
        return playEffect(level, effectId, position, rotation, new Vec3(1, 1, 1));
    }

    @Override
    public UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation, Vec3 scale) {
        // A random instance id is made here and handed back to the caller, who needs it later for
        // stopEffect, stopEmitting or updateTransform on this effect.
        return playEffect(level, effectId, position, rotation, scale, UUID.randomUUID());
    }

    @Override
    public UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation, Vec3 scale, UUID effectInstanceId) {
        return playEffect(level, effectId, position, rotation, scale, effectInstanceId, true);
    }

    @Override
    public UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation, Vec3 scale, UUID effectInstanceId, boolean allowLooping) {
        // Forwards 0 as effectCount and false for reportSpawnStatus, then
        // ParticleGlowOverride.NONE and a zero window duration in the next overload.
        return playEffect(level, effectId, position, rotation, scale, effectInstanceId, allowLooping, 0, false);
    }

    @Override
    public UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation, Vec3 scale, UUID effectInstanceId, boolean allowLooping, int effectCount, boolean reportSpawnStatus) {
        return playEffect(level, effectId, position, rotation, scale, effectInstanceId, allowLooping, effectCount, reportSpawnStatus, ParticleGlowOverride.NONE, 0f);
    }

    @Override
    public UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation, Vec3 scale, UUID effectInstanceId, boolean allowLooping, int effectCount, boolean reportSpawnStatus, ParticleGlowOverride glowOverride, float windowDurationSeconds) {
        // Only a ServerLevel can send packets; on a client level the method throws instead of
        // returning an id.
        if (level instanceof ServerLevel serverLevel) {
            // A null excluded player means no nearby player is skipped. Null locator and entity
            // id, runtime id -1 and followEntity false mark the payload as a free world-space
            // effect.
            PacketDistributor.sendToPlayersNear(serverLevel, null, position.x, position.y, position.z, DEFAULT_SEND_RADIUS,
                    new ParticleEffectPlayPayload(effectInstanceId, effectId, position, rotation, scale,
                            null, null, -1, false, allowLooping, effectCount, reportSpawnStatus, glowOverride, windowDurationSeconds));
            return effectInstanceId;
        }

        throw new IllegalStateException("method was called on a client-side level");
    }

    @Override
    public UUID playEffect(Level level, ResourceLocation effectId, String locator, UUID entityId) {
        return playEffect(level, effectId, locator, entityId, UUID.randomUUID());
    }

    @Override
    public UUID playEffect(Level level, ResourceLocation effectId, String locator, UUID entityId, UUID effectInstanceId) {
        // Attaching to an entity uses a zero position offset, identity rotation, unit scale and
        // followEntity true.
        return playEffect(level, effectId, Vec3.ZERO, new Quaternionf(), new Vec3(1, 1, 1), locator, entityId, true, effectInstanceId);
    }

    @Override
    public UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation,
                           Vec3 scale, String locator, UUID entityId, boolean followEntity, UUID effectInstanceId) {
        // Passes -1 as the runtime id; the full overload derives the id from the server entity it
        // finds by UUID.
        return playEffect(level, effectId, position, rotation, scale, locator, entityId, -1, followEntity, effectInstanceId, true);
    }

    @Override
    public UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation,
                           Vec3 scale, String locator, UUID entityId, int entityRuntimeId,
                           boolean followEntity, UUID effectInstanceId, boolean allowLooping) {
        return playEffect(level, effectId, position, rotation, scale, locator, entityId, entityRuntimeId,
                followEntity, effectInstanceId, allowLooping, 0, false);
    }

    @Override
    public UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation,
                           Vec3 scale, String locator, UUID entityId, int entityRuntimeId,
                           boolean followEntity, UUID effectInstanceId, boolean allowLooping,
                           int effectCount, boolean reportSpawnStatus) {
        return playEffect(level, effectId, position, rotation, scale, locator, entityId, entityRuntimeId,
                followEntity, effectInstanceId, allowLooping, effectCount, reportSpawnStatus,
                ParticleGlowOverride.NONE, 0f);
    }

    @Override
    public UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation,
                           Vec3 scale, String locator, UUID entityId, int entityRuntimeId,
                           boolean followEntity, UUID effectInstanceId, boolean allowLooping,
                           int effectCount, boolean reportSpawnStatus, ParticleGlowOverride glowOverride,
                           float windowDurationSeconds) {
        if (level instanceof ServerLevel serverLevel) {
            // A null entityId, or a UUID with no loaded entity in this level, leaves entity null.
            // The effect then falls back to being sent around the given position.
            Entity entity = entityId != null ? serverLevel.getEntity(entityId) : null;
            // The send point is the entity's position when it is found, but the payload still
            // carries the given position. For example, an entity at (100, 64, 100) with position
            // (0, 1, 0) reaches players within 64 blocks of (100, 64, 100).
            final Vec3 sendPosition = entity != null ? entity.position() : position;
            PacketDistributor.sendToPlayersNear(serverLevel, null, sendPosition.x, sendPosition.y, sendPosition.z, DEFAULT_SEND_RADIUS,
                    new ParticleEffectPlayPayload(effectInstanceId, effectId, position, rotation,
                            scale, locator, entityId, entity != null ? entity.getId() : -1, followEntity, allowLooping,
                            effectCount, reportSpawnStatus, glowOverride, windowDurationSeconds));
            return effectInstanceId;
        }

        throw new IllegalStateException("method was called on a client-side level");
    }

    /**
     * Stop goes to the whole dimension rather than to a radius, so it also reaches players who are
     * now more than 64 blocks from where the effect was started.
     */
    @Override
    public void stopEffect(Level level, UUID effectInstanceId) {
        if (level instanceof ServerLevel serverLevel) {
            PacketDistributor.sendToPlayersInDimension(serverLevel, new ParticleEffectStopPayload(effectInstanceId));
        } else {
            throw new IllegalStateException("method was called on a client-side level");
        }
    }

    /**
     * Sent to the whole dimension, like stopEffect, and keyed only by the instance id.
     */
    @Override
    public void stopEmitting(Level level, UUID effectInstanceId) {
        if (level instanceof ServerLevel serverLevel) {
            PacketDistributor.sendToPlayersInDimension(serverLevel, new ParticleEffectStopEmittingPayload(effectInstanceId));
        } else {
            throw new IllegalStateException("method was called on a client-side level");
        }
    }

    /**
     * Transform updates go to the whole dimension and carry the new position, rotation and scale
     * for the given instance id.
     */
    @Override
    public void updateTransform(Level level, UUID effectInstanceId, Vec3 position, Quaternionf rotation, Vec3 scale) {
        if (level instanceof ServerLevel serverLevel) {
            PacketDistributor.sendToPlayersInDimension(serverLevel,
                    new ParticleEffectTransformPayload(effectInstanceId, position, rotation, scale));
        } else {
            throw new IllegalStateException("method was called on a client-side level");
        }
    }
}
