/*
 * Picks the texture a particle effect should draw with, using two thread-safe maps shared by every
 * caller. An override registered for the effect id wins first, then an alias registered for the
 * raw texture, and otherwise the raw texture is used unchanged. clear wipes both maps, so
 * registrations must be repeated after it.
 */
package cn.velvatec.effect.particle.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class ParticleTextureResolver {

    /**
     * Keyed by effect id and checked before RAW_ALIASES, so an effect override hides any alias for
     * that effect's raw texture.
     */
    private static final Map<ResourceLocation, ResourceLocation> EFFECT_OVERRIDES = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, ResourceLocation> RAW_ALIASES = new ConcurrentHashMap<>();

    private ParticleTextureResolver() {
    }

    public static void clear() {
        EFFECT_OVERRIDES.clear();
        RAW_ALIASES.clear();
    }

    /**
     * Null arguments are ignored without error, and registering the same key again replaces the
     * earlier texture.
     */
    public static void registerEffectOverride(ResourceLocation effectId, ResourceLocation texture) {
        if (effectId == null || texture == null) return;
        EFFECT_OVERRIDES.put(effectId, texture);
    }

    public static void registerRawAlias(ResourceLocation rawTexture, ResourceLocation texture) {
        if (rawTexture == null || texture == null) return;
        RAW_ALIASES.put(rawTexture, texture);
    }

    /**
     * Both arguments must be non-null, because ConcurrentHashMap lookups reject null keys.
     * Example: if effect A maps to X and raw R maps to Y, resolve(A, R) gives X, resolve(B, R)
     * gives Y, and resolve(B, Q) returns Q.
     */
    public static ResourceLocation resolve(ResourceLocation effectId, ResourceLocation rawTexture) {
        ResourceLocation effectOverride = EFFECT_OVERRIDES.get(effectId);
        if (effectOverride != null) return effectOverride;

        ResourceLocation rawAlias = RAW_ALIASES.get(rawTexture);
        if (rawAlias != null) return rawAlias;

        return rawTexture;
    }

    public static boolean hasOverride(ResourceLocation effectId, ResourceLocation rawTexture) {
        return EFFECT_OVERRIDES.containsKey(effectId) || RAW_ALIASES.containsKey(rawTexture);
    }

    /**
     * Map.copyOf returns an immutable copy, so later registrations do not appear in a snapshot
     * already taken.
     */
    public static Map<ResourceLocation, ResourceLocation> effectOverridesSnapshot() {
        return Map.copyOf(EFFECT_OVERRIDES);
    }

    public static Map<ResourceLocation, ResourceLocation> rawAliasesSnapshot() {
        return Map.copyOf(RAW_ALIASES);
    }

    public static ResourceLocation normalizeTexture(@Nullable String raw) {
        return ParticleTextureRef.parse(raw).toResourceLocation();
    }
}
