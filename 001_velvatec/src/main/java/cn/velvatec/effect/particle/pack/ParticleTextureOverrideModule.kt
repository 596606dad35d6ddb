/*
 * Reads client-side JSON files from packs and registers particle effect texture overrides and raw
 * texture aliases with ParticleTextureResolver. onStart resets the resolver and the counters on
 * the client. read is then called for each file, and a file may hold a single "effect" entry and
 * any of four maps, each registered the same way. Errors while parsing or registering are caught
 * and logged with the pack id and path, not rethrown, so one bad file does not end the load.
 */
package cn.velvatec.effect.particle.pack

import cn.velvatec.DbeCore
import cn.velvatec.effect.particle.client.ParticleTextureResolver
import cn.velvatec.pack.graph.PackDefinition
import cn.velvatec.pack.modules.PackModule
import cn.velvatec.pack.modules.PackReadMode
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation

/**
 * 读取包内 .json 文件中的特效贴图覆盖和原始贴图别名表。
 */
class ParticleTextureOverrideModule : PackModule {
    override val id: String = "particle_texture_overrides"
    override val mode: PackReadMode = PackReadMode.LOCAL_ONLY

    /**
     * These count the registrations made since the last client onStart; a map entry with a
     * duplicate key still counts each time it is registered.
     */
    private var effectOverrideCount: Int = 0
    private var rawAliasCount: Int = 0

    override fun onStart(isClientSide: Boolean) {
        if (!isClientSide) return
        effectOverrideCount = 0
        rawAliasCount = 0
        // read does not clear the resolver, so this is the only reset before a new set of files is
        // read.
        ParticleTextureResolver.clear()
    }

    override fun read(
        pathSegments: List<String>,
        fileName: String,
        content: ByteArray,
        pack: PackDefinition,
        isClientSide: Boolean,
    ) {
        if (!isClientSide || !fileName.endsWith(".json")) return
        try {
            // A root that is an array or a primitive is skipped silently, while malformed JSON
            // throws into the catch below.
            val root = JsonParser.parseString(content.decodeToString()).takeIf { it.isJsonObject }?.asJsonObject ?: return
            readSingleEffect(root)
            // Two key names feed each registration path. If the value is not an object,
            // getAsJsonObject fails its cast, and the catch skips the maps after it.
            readMap(root.getAsJsonObject("effects")) { effect, texture ->
                registerEffectOverride(effect, texture)
            }
            readMap(root.getAsJsonObject("effect_overrides")) { effect, texture ->
                registerEffectOverride(effect, texture)
            }
            readMap(root.getAsJsonObject("raw_aliases")) { raw, texture ->
                registerRawAlias(raw, texture)
            }
            readMap(root.getAsJsonObject("texture_aliases")) { raw, texture ->
                registerRawAlias(raw, texture)
            }
        } catch (ex: Exception) {
            DbeCore.LOGGER.warn(
                "[ParticleDiag] texture_override_load_failed pack={} path={} file={} error={}",
                pack.meta.id,
                pathSegments.joinToString("/"),
                fileName,
                ex.toString(),
            )
        }
    }

    private fun readSingleEffect(root: JsonObject) {
        val effect = string(root, "effect") ?: return
        // "resolved_texture" is used only when "texture" is missing, blank or not a primitive.
        val texture = string(root, "texture") ?: string(root, "resolved_texture") ?: return
        registerEffectOverride(effect, texture)
        // The raw alias maps to the same texture and is only read once both effect and texture
        // were found.
        string(root, "raw_texture")?.let { registerRawAlias(it, texture) }
    }

    private fun readMap(obj: JsonObject?, register: (String, String) -> Unit) {
        if (obj == null) return
        for ((key, value) in obj.entrySet()) {
            // Objects, arrays and JSON null are skipped, while numbers and booleans become their
            // string form.
            if (value != null && value.isJsonPrimitive) {
                register(key, value.asString)
            }
        }
    }

    private fun registerEffectOverride(effect: String, texture: String) {
        // An effect id that ResourceLocation.parse rejects throws here, and read's catch logs it.
        ParticleTextureResolver.registerEffectOverride(
            ResourceLocation.parse(effect),
            ParticleTextureResolver.normalizeTexture(texture),
        )
        effectOverrideCount++
    }

    private fun registerRawAlias(raw: String, texture: String) {
        ParticleTextureResolver.registerRawAlias(
            ParticleTextureResolver.normalizeTexture(raw),
            ParticleTextureResolver.normalizeTexture(texture),
        )
        rawAliasCount++
    }

    /**
     * Returns null for a missing, non-primitive or blank value.
     */
    private fun string(obj: JsonObject, name: String): String? {
        val element = obj[name] ?: return null
        if (!element.isJsonPrimitive) return null
        return element.asString.takeIf { it.isNotBlank() }
    }
}
