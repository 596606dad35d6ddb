/*
 * A client-only pack module reads the JSON files handed to it under the "entity" id, parses each
 * into alias groups and adds them to BedrockClientEntityParticleAliases. Files are read from local
 * packs only, and the server side ignores them.
 */
package cn.velvatec.effect.particle.pack

import cn.velvatec.DbeCore
import cn.velvatec.effect.particle.client.BedrockClientEntityParticleAliases
import cn.velvatec.pack.graph.PackDefinition
import cn.velvatec.pack.modules.PackModule
import cn.velvatec.pack.modules.PackReadMode

import com.google.gson.JsonParser

class BedrockClientEntityParticleModule : PackModule {
    override val id: String = "entity"
    override val mode: PackReadMode = PackReadMode.LOCAL_ONLY

    override fun onStart(isClientSide: Boolean) {
        if (isClientSide) {
            // Emptying the alias store at start drops aliases registered by an earlier load.
            BedrockClientEntityParticleAliases.clear()
        }
    }

    override fun read(
        pathSegments: List<String>,
        fileName: String,
        content: ByteArray,
        pack: PackDefinition,
        isClientSide: Boolean,
    ) {
        // The extension check is case-sensitive, so a file named "X.JSON" is skipped.
        if (!isClientSide || !fileName.endsWith(".json")) return
        try {
            val json = JsonParser.parseString(String(content, Charsets.UTF_8))
            val groups = BedrockClientEntityParticleAliases.parse(json)
            // A file that yields no groups registers nothing.
            if (groups.isNotEmpty()) {
                BedrockClientEntityParticleAliases.registerAll(groups)
            }
        } catch (ex: Exception) {
            DbeCore.LOGGER.warn(
                "[ParticleDiag] client_entity_particle_alias_parse_failed pack={} path={} file={} error={}",
                pack.meta.id,
                pathSegments.joinToString("/"),
                fileName,
                ex.toString()
            )
        }
    }
}
