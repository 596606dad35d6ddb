/*
 * Turns skill assets into pretty-printed JSON and back. It calls validate() on both paths, so an
 * invalid asset is never written out and never returned.
 */
package cn.velvatec.gas.asset

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser

object SkillAssetCodec {
    private val gson = GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create()

    fun encode(asset: SkillAsset): String {
        asset.validate()
        return gson.toJson(asset)
    }

    fun decode(raw: String): SkillAsset {
        val version = JsonParser.parseString(raw).asJsonObject.get("schemaVersion")
            ?.asInt
        // A missing schemaVersion gives null and is rejected too, so only version 1 reaches the
        // full parse.
        require(version == 1) { "不支持的技能版本" }
        return gson.fromJson(raw, SkillAsset::class.java).also { it.validate() }
    }
}
