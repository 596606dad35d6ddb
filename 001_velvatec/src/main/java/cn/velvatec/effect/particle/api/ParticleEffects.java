/*
 * A static facade that sends every particle effect call to one of two players, chosen by whether
 * the given level is client side. The burst overloads come in two groups, world-space and
 * entity-bound. Shorter overloads fill in defaults: a random instance id, zero position, identity
 * rotation, unit scale, NONE glow and a zero window duration. They then either delegate to a
 * longer overload or call playEffect directly. Each burst returns whatever the chosen player's
 * playEffect returns, and stop, stopEmitting and updateTransform take an instance id and forward
 * it through the same side-based selection.
 */
package cn.velvatec.effect.particle.api;

import cn.velvatec.effect.particle.client.ClientParticleEffectPlayer;
import cn.velvatec.effect.particle.common.IParticleEffectPlayer;
import cn.velvatec.effect.particle.network.ServerParticleEffectPlayer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * 粒子特效统一 API。
 * <p>
 * 通过此入口播放和控制粒子特效，自动分发到客户端或服务端实现。
 * </p>
 *
 * <h3>示例用法</h3>
 * <pre>{@code
 * // 在世界空间播放效果
 * ParticleEffects.burst(level, MyEffect.HIT, hitPos);
 *
 * // 在实体上播放，跟随骨骼
 * ParticleEffects.burst(level, MyEffect.HEAD_GLOW, "head", player.getUUID());
 *
 * // 持续播放，手动停止
 * UUID id = ParticleEffects.burst(level, MyEffect.CHARGE, "body", playerUuid);
 * // 稍后...
 * ParticleEffects.stop(level, id);
 * }</pre>
 */
public class ParticleEffects {
    /**
     * Created once when the class initialises and shared by every server-side call, whatever level
     * is passed.
     */
    private static final IParticleEffectPlayer SERVER_INSTANCE =
            new ServerParticleEffectPlayer();

    /**
     * Stays null until the first call with a client-side level, and is never reset afterwards, so
     * that first client instance serves all later client calls.
     */
    private static IParticleEffectPlayer CLIENT_INSTANCE;

    /** 根据当前场景获取对应的播放器实现 */
    private static IParticleEffectPlayer player(Level level) {
        // The level's side alone picks the implementation, so a client-side level always reaches
        // the client player and any other level reaches the server player.
        if (level.isClientSide()) {
            if (CLIENT_INSTANCE == null) {
                // 延迟创建客户端实现
                Supplier<IParticleEffectPlayer> factory = ClientParticleEffectPlayer::new;
                // Construction sits inside the client branch, so the client implementation is
                // instantiated only after a client-side level has been seen, and at most once per
                // null check.
                CLIENT_INSTANCE = factory.get();
            }
            return CLIENT_INSTANCE;
        }
        return SERVER_INSTANCE;
    }

    // ========== 世界空间粒子特效 ==========

    public static UUID burst(Level level, ResourceLocation effectId, Vec3 position) {
        // Passes only the position; rotation, scale and every other setting are left to the
        // player's own shorter playEffect overload rather than being filled in here.
        return player(level).playEffect(level, effectId, position);
    }

    public static UUID burst(Level level, ResourceLocation effectId, Vec3 position, Quaternionf rotation) {
        return player(level).playEffect(level, effectId, position, rotation);
    }

    public static UUID burst(Level level, ResourceLocation effectId, Vec3 position,
                              Quaternionf rotation, Vec3 scale) {
        return player(level).playEffect(level, effectId, position, rotation, scale);
    }

    public static UUID burst(Level level, ResourceLocation effectId, Vec3 position,
                              Quaternionf rotation, Vec3 scale, boolean allowLooping) {
        // A fresh random instance id is generated on every call, so the id is one the caller did
        // not choose; use an overload taking effectInstanceId to pick it ahead of time.
        return player(level).playEffect(level, effectId, position, rotation, scale,
                UUID.randomUUID(), allowLooping);
    }

    public static UUID burst(Level level, ResourceLocation effectId, Vec3 position,
                              Quaternionf rotation, Vec3 scale, boolean allowLooping,
                              int effectCount, boolean reportSpawnStatus) {
        // Fills glow with NONE and window duration with 0.0F, then reaches the full world-space
        // overload, which also generates the random id.
        return burst(level, effectId, position, rotation, scale, allowLooping,
                effectCount, reportSpawnStatus, ParticleGlowOverride.NONE, 0.0F);
    }

    public static UUID burst(Level level, ResourceLocation effectId, Vec3 position,
                              Quaternionf rotation, Vec3 scale, boolean allowLooping,
                              int effectCount, boolean reportSpawnStatus,
                              ParticleGlowOverride glowOverride, float windowDurationSeconds) {
        // A null glowOverride is replaced with NONE here, so the player receives a non-null glow
        // from this path; windowDurationSeconds is passed through unchecked.
        return player(level).playEffect(level, effectId, position, rotation, scale,
                UUID.randomUUID(), allowLooping, effectCount, reportSpawnStatus,
                glowOverride != null ? glowOverride : ParticleGlowOverride.NONE,
                windowDurationSeconds);
    }

    public static UUID burst(Level level, ResourceLocation effectId, Vec3 position,
                              Quaternionf rotation, Vec3 scale, UUID effectInstanceId) {
        // The caller supplies the instance id, so the same id can be handed to stop, stopEmitting
        // or updateTransform later without keeping the return value.
        return player(level).playEffect(level, effectId, position, rotation, scale,
                effectInstanceId);
    }

    public static UUID burst(Level level, ResourceLocation effectId, Vec3 position,
                              Quaternionf rotation, Vec3 scale, UUID effectInstanceId,
                              boolean allowLooping) {
        return player(level).playEffect(level, effectId, position, rotation, scale,
                effectInstanceId, allowLooping);
    }

    public static UUID burst(Level level, ResourceLocation effectId, Vec3 position,
                              Quaternionf rotation, Vec3 scale, UUID effectInstanceId,
                              boolean allowLooping, int effectCount, boolean reportSpawnStatus) {
        // Same defaults as the random-id variant (NONE glow, 0.0F window) but keeps the caller's
        // instance id when delegating.
        return burst(level, effectId, position, rotation, scale, effectInstanceId,
                allowLooping, effectCount, reportSpawnStatus,
                ParticleGlowOverride.NONE, 0.0F);
    }

    public static UUID burst(Level level, ResourceLocation effectId, Vec3 position,
                              Quaternionf rotation, Vec3 scale, UUID effectInstanceId,
                              boolean allowLooping, int effectCount, boolean reportSpawnStatus,
                              ParticleGlowOverride glowOverride, float windowDurationSeconds) {
        // Same null-to-NONE substitution as the random-id full overload, with the caller's
        // instance id passed through.
        return player(level).playEffect(level, effectId, position, rotation, scale,
                effectInstanceId, allowLooping, effectCount, reportSpawnStatus,
                glowOverride != null ? glowOverride : ParticleGlowOverride.NONE,
                windowDurationSeconds);
    }

    // ========== 实体绑定粒子特效 ==========

    public static UUID burst(Level level, ResourceLocation effectId, String locator,
                              UUID entityId) {
        // Entity-bound default: position Vec3.ZERO, an identity Quaternionf, scale (1, 1, 1) and
        // followEntity true, then continues through the random-id overload below.
        return burst(level, effectId, Vec3.ZERO, new Quaternionf(), new Vec3(1, 1, 1),
                locator, entityId, true);
    }

    public static UUID burst(Level level, ResourceLocation effectId, String locator,
                              UUID entityId, UUID effectInstanceId) {
        // Same defaults as the overload above, but keeps the caller's instance id, so the chain
        // ends in the playEffect that takes no runtime entity id.
        return burst(level, effectId, Vec3.ZERO, new Quaternionf(), new Vec3(1, 1, 1),
                locator, entityId, true, effectInstanceId);
    }

    public static UUID burst(Level level, ResourceLocation effectId, Vec3 position,
                              Quaternionf rotation, Vec3 scale,
                              String locator, UUID entityId, boolean followEntity) {
        // Only adds a random instance id and delegates to the followEntity-plus-instance-id
        // overload, which calls playEffect without any runtime id argument.
        return burst(level, effectId, position, rotation, scale, locator, entityId,
                followEntity, UUID.randomUUID());
    }

    public static UUID burst(Level level, ResourceLocation effectId, Vec3 position,
                              Quaternionf rotation, Vec3 scale,
                              String locator, UUID entityId, boolean followEntity,
                              boolean allowLooping) {
        UUID instanceId = UUID.randomUUID();
        // This overload takes no runtime entity id, so -1 is passed in that slot, unlike the
        // shorter chain above, which uses a playEffect signature without the slot.
        return player(level).playEffect(level, effectId, position, rotation, scale,
                locator, entityId, -1, followEntity, instanceId, allowLooping);
    }

    public static UUID burst(Level level, ResourceLocation effectId, Vec3 position,
                              Quaternionf rotation, Vec3 scale,
                              String locator, UUID entityId, boolean followEntity,
                              boolean allowLooping, int effectCount, boolean reportSpawnStatus) {
        // Adds NONE glow and 0.0F window duration, then reaches the full overload, which again
        // passes -1 as the runtime id.
        return burst(level, effectId, position, rotation, scale, locator, entityId,
                followEntity, allowLooping, effectCount, reportSpawnStatus,
                ParticleGlowOverride.NONE, 0.0F);
    }

    public static UUID burst(Level level, ResourceLocation effectId, Vec3 position,
                              Quaternionf rotation, Vec3 scale,
                              String locator, UUID entityId, boolean followEntity,
                              boolean allowLooping, int effectCount, boolean reportSpawnStatus,
                              ParticleGlowOverride glowOverride, float windowDurationSeconds) {
        // Combines a random instance id, -1 for the runtime id and the null-to-NONE glow
        // substitution in one direct call.
        return player(level).playEffect(level, effectId, position, rotation, scale,
                locator, entityId, -1, followEntity, UUID.randomUUID(), allowLooping,
                effectCount, reportSpawnStatus,
                glowOverride != null ? glowOverride : ParticleGlowOverride.NONE,
                windowDurationSeconds);
    }

    public static UUID burst(Level level, ResourceLocation effectId, Vec3 position,
                              Quaternionf rotation, Vec3 scale,
                              String locator, UUID entityId, boolean followEntity,
                              UUID effectInstanceId) {
        // Uses the playEffect signature without a runtime id parameter at all, rather than passing
        // -1 as the allowLooping variants do.
        return player(level).playEffect(level, effectId, position, rotation, scale,
                locator, entityId, followEntity, effectInstanceId);
    }

    public static UUID burst(Level level, ResourceLocation effectId, Vec3 position,
                              Quaternionf rotation, Vec3 scale,
                              String locator, UUID entityId, int entityRuntimeId,
                              boolean followEntity, UUID effectInstanceId) {
        // The caller provides both the entity UUID and an int runtime id, and both are forwarded
        // unchanged alongside the caller's instance id.
        return player(level).playEffect(level, effectId, position, rotation, scale,
                locator, entityId, entityRuntimeId, followEntity, effectInstanceId);
    }

    public static UUID burst(Level level, ResourceLocation effectId, Vec3 position,
                              Quaternionf rotation, Vec3 scale,
                              String locator, UUID entityId, int entityRuntimeId,
                              boolean followEntity, UUID effectInstanceId,
                              boolean allowLooping) {
        return player(level).playEffect(level, effectId, position, rotation, scale,
                locator, entityId, entityRuntimeId, followEntity, effectInstanceId,
                allowLooping);
    }

    public static UUID burst(Level level, ResourceLocation effectId, Vec3 position,
                              Quaternionf rotation, Vec3 scale,
                              String locator, UUID entityId, int entityRuntimeId,
                              boolean followEntity, UUID effectInstanceId,
                              boolean allowLooping, int effectCount, boolean reportSpawnStatus) {
        // Fills NONE glow and 0.0F window duration, then reaches the final overload with the
        // caller's runtime id and instance id intact.
        return burst(level, effectId, position, rotation, scale, locator, entityId,
                entityRuntimeId, followEntity, effectInstanceId, allowLooping,
                effectCount, reportSpawnStatus, ParticleGlowOverride.NONE, 0.0F);
    }

    public static UUID burst(Level level, ResourceLocation effectId, Vec3 position,
                              Quaternionf rotation, Vec3 scale,
                              String locator, UUID entityId, int entityRuntimeId,
                              boolean followEntity, UUID effectInstanceId,
                              boolean allowLooping, int effectCount, boolean reportSpawnStatus,
                              ParticleGlowOverride glowOverride, float windowDurationSeconds) {
        // The most complete entity-bound form: every argument comes from the caller except a null
        // glow, which becomes NONE.
        return player(level).playEffect(level, effectId, position, rotation, scale,
                locator, entityId, entityRuntimeId, followEntity, effectInstanceId,
                allowLooping, effectCount, reportSpawnStatus,
                glowOverride != null ? glowOverride : ParticleGlowOverride.NONE,
                windowDurationSeconds);
    }

    // ========== 管理方法 ==========

    /** 立即停止播放指定粒子特效实例 */
    public static void stop(Level level, UUID effectInstanceId) {
        // Goes to the player chosen by this level's side, which is not necessarily the one that
        // played the effect, so callers should pass a level from the same side used for burst.
        player(level).stopEffect(level, effectInstanceId);
    }

    /** 优雅停止——停止生成新粒子，保留已生成的 */
    public static void stopEmitting(Level level, UUID effectInstanceId) {
        // Same side-based routing as stop; only the player decides what "stop emitting" leaves
        // alive.
        player(level).stopEmitting(level, effectInstanceId);
    }

    /** 更新粒子特效的变换参数 */
    public static void updateTransform(Level level, UUID effectInstanceId,
                                        Vec3 position, Quaternionf rotation, Vec3 scale) {
        // All three transform values are forwarded exactly as given, with no null substitution
        // like the glow handling in burst.
        player(level).updateTransform(level, effectInstanceId, position, rotation, scale);
    }
}
