/*
 * Gathers particle effect identifiers from the "default" pack and every indexed local pack. It
 * reads the JSON files stored under the particles item path on each pack's OTHERS board and takes
 * particle_effect.description.identifier from each one. The result has no duplicates and is
 * sorted, so its order does not depend on pack or file order.
 */
package cn.velvatec.effect.particle.client

import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.pack.LocalPackEntry
import cn.velvatec.tools.storage.pack.LocalPackIndex

import com.google.gson.JsonParser

object ParticleResourceCatalog {
    @JvmStatic
    fun identifiers(): List<String> {
        return packIds()
            .asSequence()
            .flatMap { LocalPackIndex.scanBoardEntries(it, LocalStorageBoard.OTHERS).asSequence() }
            .filter { it.itemId == "particles" || it.itemId.startsWith("particles/") }
            .filter { it.fileName.endsWith(".json", ignoreCase = true) }
            .mapNotNull(::readIdentifier)
            .distinct()
            .sorted()
            .toList()
    }

    private fun packIds(): List<String> {
        val result = mutableListOf<String>()
        result.add("default")
        result.addAll(LocalPackIndex.listPackIds())
        // If the index also lists "default", distinct keeps that pack from being scanned twice.
        return result.distinct()
    }

    // Unreadable or malformed particle files yield null instead of failing the scan.
    private fun readIdentifier(entry: LocalPackEntry): String? {
        return runCatching {
            val json = JsonParser.parseString(entry.readBytes().toString(Charsets.UTF_8)).asJsonObject
            json.getAsJsonObject("particle_effect")
                .getAsJsonObject("description")
                .get("identifier")
                ?.asString
                ?.trim()
                ?.takeIf(String::isNotBlank)
        }.getOrNull()
    }
}
