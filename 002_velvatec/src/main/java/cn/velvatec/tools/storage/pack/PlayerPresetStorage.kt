/*
 * Reads and writes a pack's player_preset.json with Gson. decode checks the version before full
 * parsing and then validates the result. read resolves the file within a pack session. write
 * validates the preset, requires the pack to be loaded, and writes pretty-printed JSON inside a
 * mutateOfficial call that covers that file.
 */
package cn.velvatec.tools.storage.pack

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.nio.file.Files

object PlayerPresetStorage {
    const val FILE = "player_preset.json"
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    fun decode(raw: String): PlayerPreset {
        // A missing schemaVersion yields null, which fails the range check, so a file without the
        // field is rejected even though the data class defaults to 1.
        val version = JsonParser.parseString(raw).asJsonObject.get("schemaVersion")?.asInt
        require(version in 1..2) { "不支持的玩家预设版本" }
        return gson.fromJson(raw, PlayerPreset::class.java).also(PlayerPreset::validate)
    }

    fun read(pack: String): PlayerPreset {
        require(pack == LocalPackRoots.safePackId(pack)) { "资产包标识无效" }
        // The outer throw covers the case where read returns null for the pack; the inner one
        // covers a pack that lacks the file.
        return LocalPackAccess.read(pack) { session -> session.packRoot.resolve(FILE).takeIf(Files::isRegularFile)?.let { decode(Files.readString(it)) } ?: throw IllegalArgumentException("本包缺少 player_preset.json") } ?: throw IllegalArgumentException("资产包不存在：$pack")
    }

    fun write(pack: String, preset: PlayerPreset) {
        preset.validate()
        require(LocalPackAccess.isLoaded(pack)) { "请先加载资产包：$pack" }
        LocalPackAccess.mutateOfficial(pack, paths = listOf(LocalPackRoots.packRoot(pack).resolve(FILE))) {
            LocalPackAccess.read(pack) { session -> Files.writeString(session.packRoot.resolve(FILE), gson.toJson(preset)) }
        }
    }
}
