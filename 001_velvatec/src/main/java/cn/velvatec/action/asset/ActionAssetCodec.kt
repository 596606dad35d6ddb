package cn.velvatec.action.asset

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Reads and writes an action's action.json. Tag rules are stored in their own file (see
 * ActionTagRuleCodec), so they are left out here and a decoded asset carries the default rules.
 */
object ActionAssetCodec {
    private const val TAG_RULES_FIELD = "tagRules"

    private val gson = GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create()

    fun encode(asset: ActionAsset): String {
        val json = gson.toJsonTree(asset).asJsonObject
        // Tag rules live in their own file, so the encoded action.json never carries them.
        json.remove(TAG_RULES_FIELD)
        return gson.toJson(json)
    }

    fun decode(raw: String): Result<ActionAsset> = runCatching {
        val json = JsonParser.parseString(raw).asJsonObject
        // A missing or non-primitive version reads as null and is rejected. A primitive that is
        // not a number throws, and runCatching turns that into a failed Result.
        val version = json.get("schemaVersion")?.takeIf { it.isJsonPrimitive }?.asInt
        require(version != null && version in ActionAsset.MIN_SUPPORTED_SCHEMA_VERSION..ActionAsset.CURRENT_SCHEMA_VERSION) {
            "不支持的动作版本：$version"
        }
        val id = json.get("id")?.takeIf { it.isJsonPrimitive }?.asString
        require(!id.isNullOrBlank()) { "动作缺少 ID。" }
        require(json.get("model")?.isJsonObject == true) { "动作缺少模型绑定。" }
        // Any stored tag rules are dropped here, and fillMissing then puts the default rules in
        // their place.
        json.remove(TAG_RULES_FIELD)
        // Fields an older file does not carry take the defaults of a fresh asset.
        val defaults = gson.toJsonTree(ActionAsset(id = id, model = ActionModelBinding("", ""))).asJsonObject
        fillMissing(json, defaults)
        val decoded = gson.fromJson(json, ActionAsset::class.java)
        // copy() runs the constructor's checks, which reflective decoding skips.
        decoded.copy(schemaVersion = version)
    }

    private fun fillMissing(target: JsonObject, defaults: JsonObject) {
        for ((name, value) in defaults.entrySet()) {
            val current = target.get(name)
            // An explicit JSON null counts as missing.
            if (current == null || current.isJsonNull) {
                // The default is copied so the decoded tree never shares elements with the
                // defaults tree. Only nested objects are merged; arrays and present values are
                // kept as they are.
                target.add(name, value.deepCopy())
            } else if (current.isJsonObject && value.isJsonObject) {
                fillMissing(current.asJsonObject, value.asJsonObject)
            }
        }
    }
}
