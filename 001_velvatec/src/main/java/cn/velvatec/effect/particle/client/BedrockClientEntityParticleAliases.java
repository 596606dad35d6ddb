/*
 * Parses client entity JSON into particle alias records and holds them in a static registry keyed
 * by entity id and alias name. parse unwraps the document down to its description, reads
 * "identifier", and turns each "particle_effects" entry into a ParticleAlias, silently skipping
 * entries it cannot read. registerAll stores parsed aliases, resolve looks one up, clear empties
 * the whole registry and snapshot returns an immutable copy.
 */
package cn.velvatec.effect.particle.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class BedrockClientEntityParticleAliases {
    /**
     * Keys come from key(); a ConcurrentHashMap lets resolve and snapshot run while registerAll
     * writes.
     */
    private static final Map<String, ParticleAlias> ALIASES = new ConcurrentHashMap<>();

    private BedrockClientEntityParticleAliases() {
    }

    public static void clear() {
        ALIASES.clear();
    }

    public static void registerAll(Collection<ParticleAlias> aliases) {
        for (ParticleAlias alias : aliases) {
            // Aliases with the same entity and name overwrite each other, so the last one
            // registered wins.
            ALIASES.put(key(alias.entityId(), alias.alias()), alias);
        }
    }

    @Nullable
    public static ParticleAlias resolve(ResourceLocation entityId, String alias) {
        // Null or blank input returns null without building a key.
        if (entityId == null || alias == null || alias.isBlank()) {
            return null;
        }
        return ALIASES.get(key(entityId, alias));
    }

    public static Map<String, ParticleAlias> snapshot() {
        // The copy is immutable and does not change with later registrations or clears.
        return Map.copyOf(ALIASES);
    }

    public static List<ParticleAlias> parse(JsonElement root) {
        List<ParticleAlias> result = new ArrayList<>();
        JsonObject description = description(root);
        // Any missing level (description, identifier, particle_effects) yields an empty list
        // rather than an error.
        if (description == null) {
            return result;
        }
        JsonElement identifierElement = description.get("identifier");
        if (identifierElement == null || !identifierElement.isJsonPrimitive()) {
            return result;
        }
        ResourceLocation entityId = ResourceLocation.parse(identifierElement.getAsString());
        JsonObject particleEffects = object(description.get("particle_effects"));
        if (particleEffects == null) {
            return result;
        }
        for (Map.Entry<String, JsonElement> entry : particleEffects.entrySet()) {
            ParticleAlias alias = parseAlias(entityId, entry.getKey(), entry.getValue());
            if (alias != null) {
                result.add(alias);
            }
        }
        return result;
    }

    @Nullable
    private static ParticleAlias parseAlias(ResourceLocation entityId, String alias, JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        // A bare string is the effect id itself, with no locator or pre-effect script.
        if (value.isJsonPrimitive()) {
            ResourceLocation effect = parseEffect(entityId, value.getAsString());
            return new ParticleAlias(entityId, alias, effect, null, null);
        }
        JsonObject object = object(value);
        if (object == null) {
            return null;
        }
        // Alternate key names are tried in order and the first primitive value wins.
        String effectRaw = string(object, "effect", "particle", "id");
        if (effectRaw == null || effectRaw.isBlank()) {
            return null;
        }
        return new ParticleAlias(
                entityId,
                alias,
                parseEffect(entityId, effectRaw),
                string(object, "locator", "bone", "socket"),
                string(object, "pre_effect_script", "preEffectScript")
        );
    }

    @Nullable
    private static JsonObject description(JsonElement root) {
        JsonObject object = object(root);
        if (object == null) {
            return null;
        }
        // When the wrapper is present but has no description object, this returns null instead of
        // falling back to a top-level description.
        JsonObject clientEntity = object(object.get("minecraft:client_entity"));
        if (clientEntity != null) {
            return object(clientEntity.get("description"));
        }
        return object(object.get("description"));
    }

    @Nullable
    private static JsonObject object(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    @Nullable
    private static String string(JsonObject object, String... names) {
        for (String name : names) {
            JsonElement element = object.get(name);
            // A non-primitive value under an earlier name is skipped and the later names are still
            // tried; numbers and booleans come back as their string form.
            if (element != null && element.isJsonPrimitive()) {
                return element.getAsString();
            }
        }
        return null;
    }

    private static ResourceLocation parseEffect(ResourceLocation entityId, String raw) {
        String trimmed = raw.trim();
        // An id without a namespace borrows the entity's, so "smoke" for entity "velvatec:drone"
        // becomes "velvatec:smoke", while "minecraft:smoke" is used as written.
        if (trimmed.contains(":")) {
            return ResourceLocation.parse(trimmed);
        }
        return ResourceLocation.fromNamespaceAndPath(entityId.getNamespace(), trimmed);
    }

    private static String key(ResourceLocation entityId, String alias) {
        // For example, entity "velvatec:drone" with alias "muzzle" gives "velvatec:drone#muzzle".
        return entityId + "#" + alias;
    }

    public record ParticleAlias(
            ResourceLocation entityId,
            String alias,
            ResourceLocation effectId,
            @Nullable String locator,
            @Nullable String preEffectScript
    ) {
        @Nullable
        public String locator() {
            return locator;
        }

        @Nullable
        public String preEffectScript() {
            return preEffectScript;
        }
    }
}
