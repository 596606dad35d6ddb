package cn.velvatec.effect.particle.client

import cn.velvatec.DbeCore
import cn.velvatec.effect.particle.common.data.ParticleDefinition
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.pack.LocalPackIndex
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.resources.ResourceLocation

/**
 * Particle effect definitions by identifier. They are read from the particle files of the local
 * packs ("default" first, as [ParticleResourceCatalog] lists them) on the first lookup after a
 * [clear]; [register] adds one directly.
 */
class ParticleDefinitionLoader private constructor() {
    private val definitions = ConcurrentHashMap<ResourceLocation, ParticleDefinition>()
    /**
     * Volatile, so the check outside the lock sees a scan finished on another thread.
     */
    @Volatile
    private var scanned = false

    fun getDefinition(id: ResourceLocation): ParticleDefinition? {
        definitions[id]?.let { return it }
        // Only the first lookup after a clear scans. After that an unknown id returns null, and
        // files added later are not seen until the next clear.
        if (!scanned) {
            scanPacks()
            return definitions[id]
        }
        return null
    }

    fun getDefinitions(): Map<ResourceLocation, ParticleDefinition> {
        if (!scanned) scanPacks()
        return definitions.toMap()
    }

    fun register(definition: ParticleDefinition) {
        // Unlike the pack scan, this replaces any definition already held under the same id.
        definitions[definition.getIdentifier()] = definition
    }

    /** Parses a particle file and registers it; null (with a warning) when it is malformed. */
    fun load(json: JsonObject, source: String = "<memory>"): ParticleDefinition? {
        return try {
            ParticleDefinition.parse(json).also(::register)
        } catch (e: Exception) {
            DbeCore.LOGGER.warn("[ParticleDiag] particle_definition_parse_failed source={} error={}", source, e.toString())
            null
        }
    }

    /** Forgets every definition; the next lookup reads the packs again. */
    fun clear() {
        definitions.clear()
        scanned = false
    }

    /**
     * The lock, together with the recheck inside, makes concurrent first lookups scan only once.
     */
    @Synchronized
    private fun scanPacks() {
        if (scanned) return
        // Set before reading, so a scan runs at most once per clear, even when packs fail to read.
        scanned = true
        // "default" comes first, and distinct drops its duplicate. If listing the packs fails,
        // only "default" is read.
        val packIds = (listOf("default") + runCatching { LocalPackIndex.listPackIds() }.getOrDefault(emptyList())).distinct()
        for (packId in packIds) {
            val entries = runCatching { LocalPackIndex.scanBoardEntries(packId, LocalStorageBoard.OTHERS) }.getOrDefault(emptyList())
            for (entry in entries) {
                // Only item "particles" or items under "particles/" are read, and only files
                // ending in .json in any case.
                if (entry.itemId != "particles" && !entry.itemId.startsWith("particles/")) continue
                if (!entry.fileName.endsWith(".json", ignoreCase = true)) continue
                // Unreadable files and JSON that is not an object are skipped without a warning.
                // Only parse failures are logged.
                val json = runCatching { JsonParser.parseString(entry.readBytes().toString(Charsets.UTF_8)).asJsonObject }.getOrNull() ?: continue
                val definition = try {
                    ParticleDefinition.parse(json)
                } catch (e: Exception) {
                    DbeCore.LOGGER.warn("[ParticleDiag] particle_definition_parse_failed source={} error={}", "$packId/${entry.entryPath}", e.toString())
                    continue
                }
                // A definition registered directly, or by an earlier pack, is kept.
                definitions.putIfAbsent(definition.getIdentifier(), definition)
            }
        }
    }

    companion object {
        private val INSTANCE = ParticleDefinitionLoader()

        @JvmStatic
        fun getInstance(): ParticleDefinitionLoader = INSTANCE
    }
}
