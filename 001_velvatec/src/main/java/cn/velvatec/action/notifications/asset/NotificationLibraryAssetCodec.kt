/*
 * Converts notification assets to and from pretty-printed JSON with snake_case keys. encode writes
 * every field. decode parses the text, requires an object root and each field with the right
 * primitive type, and turns every error into a failed Result. Parse errors and unknown kind names
 * fail the same way. decode checks only shape, not values such as version or duration.
 */
package cn.velvatec.action.notifications.asset

import cn.velvatec.action.notifications.registry.ActionEntryKind
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object NotificationLibraryAssetCodec {
    private val gson = GsonBuilder().setPrettyPrinting().create()

    fun encode(asset: NotificationLibraryAsset): String =
        gson.toJson(
            JsonObject().apply {
                addProperty("schema_version", asset.schemaVersion)
                addProperty("display_name", asset.displayName)
                addProperty("kind", asset.kind.serializedName)
                addProperty("type_id", asset.typeId)
                addProperty("default_duration", asset.defaultDuration)
                // Copied so the output tree does not share the asset's mutable object.
                add("parameters", asset.parameters.deepCopy())
            }
        )

    fun decode(raw: String): Result<NotificationLibraryAsset> =
        runCatching {
            val root = JsonParser.parseString(raw)
            require(root.isJsonObject) { "通知文件根结构无效。" }
            val json = root.asJsonObject
            NotificationLibraryAsset(
                schemaVersion = json.requiredInt("schema_version"),
                displayName = json.requiredString("display_name"),
                kind = ActionEntryKind.fromSerializedName(json.requiredString("kind")),
                typeId = json.requiredString("type_id"),
                defaultDuration = json.requiredDouble("default_duration"),
                parameters = json.get("parameters")?.let { value ->
                    require(value.isJsonObject) { "通知默认参数无效。" }
                    // Copying detaches the result from the parsed tree.
                    value.asJsonObject.deepCopy()
                } ?: JsonObject(),
            )
        }

    private fun JsonObject.requiredString(name: String): String =
        get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
            ?: throw IllegalArgumentException("通知文件缺少文本字段：$name")

    /**
     * Only number primitives pass, so a quoted number such as "1" is reported as missing.
     */
    private fun JsonObject.requiredInt(name: String): Int =
        get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt
            ?: throw IllegalArgumentException("通知文件缺少数字字段：$name")

    private fun JsonObject.requiredDouble(name: String): Double =
        get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble
            ?: throw IllegalArgumentException("通知文件缺少数字字段：$name")
}
