/*
 * Declares the operations for starting particle effects at a point or on an entity locator,
 * stopping them and moving them, with each effect addressed by a UUID. The many playEffect
 * overloads form two delegation chains: each default overload drops its trailing extra arguments
 * and calls a shorter overload, ending at an abstract method. An implementer that overrides only
 * the abstract methods therefore ignores the looping, count, spawn-status, glow and window
 * arguments and the entity runtime id. Overriding a longer default overload is the way to honour
 * them.
 */
package cn.velvatec.effect.particle.common;

import cn.velvatec.effect.particle.api.ParticleGlowOverride;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Shared contract for playing, stopping and moving particle effects.
 */
public interface IParticleEffectPlayer {

    UUID playEffect(Level level, ResourceLocation effectId, Vec3 position);

    UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation);

    UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation, Vec3 scale);

    /**
     * End point of the positional delegation chain; every longer positional default reaches this
     * method after dropping its extra arguments.
     */
    UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation, Vec3 scale,
                    UUID effectInstanceId);

    /**
     * Discards allowLooping and delegates, so looping has no effect unless this overload is
     * overridden.
     */
    default UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation,
                            Vec3 scale, UUID effectInstanceId, boolean allowLooping) {
        return playEffect(level, effectId, position, rotation, scale, effectInstanceId);
    }

    /**
     * Discards effectCount and reportSpawnStatus, then passes allowLooping on to the overload
     * above.
     */
    default UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation,
                            Vec3 scale, UUID effectInstanceId, boolean allowLooping,
                            int effectCount, boolean reportSpawnStatus) {
        return playEffect(level, effectId, position, rotation, scale, effectInstanceId, allowLooping);
    }

    /**
     * Discards glowOverride and windowDurationSeconds; the call still passes through two more
     * defaults before reaching the abstract six-argument form.
     */
    default UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation,
                            Vec3 scale, UUID effectInstanceId, boolean allowLooping,
                            int effectCount, boolean reportSpawnStatus, ParticleGlowOverride glowOverride,
                            float windowDurationSeconds) {
        return playEffect(level, effectId, position, rotation, scale, effectInstanceId, allowLooping,
                effectCount, reportSpawnStatus);
    }

    /**
     * End point of the entity delegation chain, taking a locator string and an entity UUID but no
     * runtime id.
     */
    UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation,
                    Vec3 scale, String locator, UUID entityId, boolean followEntity,
                    UUID effectInstanceId);

    /**
     * Discards entityRuntimeId and delegates to the abstract entity form.
     */
    default UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation,
                            Vec3 scale, String locator, UUID entityId, int entityRuntimeId,
                            boolean followEntity, UUID effectInstanceId) {
        return playEffect(level, effectId, position, rotation, scale, locator, entityId, followEntity,
                effectInstanceId);
    }

    /**
     * Drops effectCount and reportSpawnStatus but keeps allowLooping by calling the overload that
     * accepts it, which then drops it in turn.
     */
    default UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation,
                            Vec3 scale, String locator, UUID entityId, int entityRuntimeId,
                            boolean followEntity, UUID effectInstanceId,
                            boolean allowLooping, int effectCount, boolean reportSpawnStatus) {
        return playEffect(level, effectId, position, rotation, scale, locator, entityId, entityRuntimeId,
                followEntity, effectInstanceId, allowLooping);
    }

    /**
     * Discards glowOverride and windowDurationSeconds; the call then falls through three more
     * defaults, losing count and spawn status, then allowLooping, then the runtime id, before
     * reaching the abstract entity form.
     */
    default UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation,
                            Vec3 scale, String locator, UUID entityId, int entityRuntimeId,
                            boolean followEntity, UUID effectInstanceId,
                            boolean allowLooping, int effectCount, boolean reportSpawnStatus,
                            ParticleGlowOverride glowOverride, float windowDurationSeconds) {
        return playEffect(level, effectId, position, rotation, scale, locator, entityId, entityRuntimeId,
                followEntity, effectInstanceId, allowLooping, effectCount, reportSpawnStatus);
    }

    /**
     * Discards allowLooping and delegates to the runtime-id overload.
     */
    default UUID playEffect(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation,
                            Vec3 scale, String locator, UUID entityId, int entityRuntimeId,
                            boolean followEntity, UUID effectInstanceId,
                            boolean allowLooping) {
        return playEffect(level, effectId, position, rotation, scale, locator, entityId, entityRuntimeId,
                followEntity, effectInstanceId);
    }

    /**
     * Entity-attached forms with no explicit position; both are abstract and sit outside the
     * delegation chains.
     */
    UUID playEffect(Level level, ResourceLocation effectId, String locator, UUID entityId);

    UUID playEffect(Level level, ResourceLocation effectId, String locator, UUID entityId,
                    UUID effectInstanceId);

    /**
     * stopEffect, stopEmitting and updateTransform address an effect by an instance UUID, the same
     * type that playEffect returns.
     */
    void stopEffect(Level level, UUID effectInstanceId);

    void stopEmitting(Level level, UUID effectInstanceId);

    void updateTransform(Level level, UUID effectInstanceId, Vec3 position, Quaternionf rotation, Vec3 scale);
}
