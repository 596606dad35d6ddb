package cn.velvatec.action.tag

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser

/**
 * Reads and writes an action's tag rules file; rules are written normalized.
 */
object ActionTagRuleCodec {
    private val gson = GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create()

    fun encode(rules: ActionTagRuleAsset): String = gson.toJson(rules.normalized())

    fun decode(raw: String): Result<ActionTagRuleAsset> = runCatching {
        // The version is checked before reflective decoding. A missing or different version, or
        // text that is not a JSON object, fails the Result rather than being misread.
        val version = JsonParser.parseString(raw).asJsonObject.get("schemaVersion")?.asInt
        require(version == ActionTagRuleAsset.CURRENT_SCHEMA_VERSION) { "不支持的动作标签规则版本：$version" }
        // Reflective decoding leaves fields missing from the file null, so defaults are filled
        // in from a fresh asset before normalizing.
        val decoded = gson.fromJson(raw, ActionTagRuleAsset::class.java)
        val defaults = ActionTagRuleAsset()
        // The compiler treats these fields as never null, but reflective decoding can still leave
        // them null.
        @Suppress("SENSELESS_COMPARISON")
        ActionTagRuleAsset(
            schemaVersion = version,
            execution = if (decoded.execution == null) defaults.execution else decoded.execution,
            sections = if (decoded.sections == null) defaults.sections else decoded.sections,
        ).normalized()
    }
}
