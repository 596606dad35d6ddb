/*
 * Reads and writes a pack's player_preset.json as a PlayerPreset. Reads require a pack id already
 * in safe form, and writes require a loaded pack and a preset that passes validation. Decoding
 * accepts only schema versions 1 and 2.
 */
package cn.velvatec.tools.storage.pack

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.nio.file.Files

object PlayerPresetStorage {
    private val gson = GsonBuilder().setPrettyPrinting().create()
    const val FILE = "player_preset.json"

    fun read(pack: String): PlayerPreset {
        // Any id that safePackId would change is rejected rather than rewritten.
        if (pack != LocalPackRoots.safePackId(pack)) throw IllegalArgumentException("资产包标识无效")
        // A null result from the session read is reported as a missing pack.
        return LocalPackAccess.read(pack) { readPreset(it) } ?: throw IllegalArgumentException("资产包不存在：$pack")
    }

    fun write(pack: String, preset: PlayerPreset) {
        // Validation runs before the loaded check, so an invalid preset fails before any pack
        // access.
        preset.validate()
        if (!LocalPackAccess.isLoaded(pack)) throw IllegalArgumentException("请先加载资产包：$pack")
        // Only player_preset.json is listed as touched.
        LocalPackAccess.mutateOfficial(pack, protectedPaths = { listOf(LocalPackRoots.packRoot(pack).resolve(FILE)) }) {
            LocalPackAccess.read(pack) { writePreset(preset, it) }
        }
    }

    private fun readPreset(session: LocalPackSession): PlayerPreset {
        val path = session.packRoot.resolve(FILE)
        if (!Files.isRegularFile(path)) throw IllegalArgumentException("本包缺少 player_preset.json")
        return decode(Files.readString(path))
    }

    private fun writePreset(preset: PlayerPreset, session: LocalPackSession) = Files.writeString(session.packRoot.resolve(FILE), gson.toJson(preset))
    fun decode(raw: String): PlayerPreset {
        // A missing schemaVersion yields null, which falls outside 1..2 and is rejected.
        val version = JsonParser.parseString(raw).asJsonObject.get("schemaVersion")?.asInt
        if (version in 1..2) return gson.fromJson(raw, PlayerPreset::class.java).also { it.validate() }
        throw IllegalArgumentException("不支持的玩家预设版本")
    }
}
