/*
 * Converts a CombatReactionTableAsset to and from pretty-printed JSON with snake_case keys. encode
 * and decode mirror each other key by key. On read, missing or null keys fall back to the data
 * class defaults, so older or hand-edited files still load. Wrong JSON kinds, unknown operators,
 * unknown value types and newer schema versions all fail. decode never throws: every failure ends
 * up in the returned Result.
 */
package cn.velvatec.sheet.reaction

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Reads and writes a reaction table as the JSON text stored in a pack's table.json.
 */
object CombatReactionTableCodec {
    private val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

    fun encode(asset: CombatReactionTableAsset): String {
        val root = JsonObject()
        // This is always the current version; decode accepts it or any lower number.
        root.addProperty("schema_version", CombatReactionTableAsset.SCHEMA_VERSION)
        root.addProperty("id", asset.id)
        root.addProperty("display_name", asset.displayName)
        root.add("columns", JsonArray().also { columns ->
            asset.columns.forEach { column ->
                columns.add(JsonObject().also {
                    it.addProperty("field", column.field)
                    it.addProperty("value_type", column.valueType.serializedName)
                })
            }
        })
        root.add("rules", JsonArray().also { rules ->
            asset.rules.forEach { rule -> rules.add(encodeRule(rule)) }
        })
        return gson.toJson(root)
    }

    /**
     * runCatching turns JSON syntax errors, failed require checks and the
     * IllegalArgumentExceptions from operator and value-type lookup into a failed Result. Its
     * message is the user-facing text given at the failing check.
     */
    fun decode(raw: String): Result<CombatReactionTableAsset> = runCatching {
        val root = JsonParser.parseString(raw)
        require(root.isJsonObject) { "反应表内容不是 JSON 对象。" }
        val json = root.asJsonObject
        // A missing or non-primitive schema_version is read as current. With SCHEMA_VERSION 1, a
        // file saying 2 is rejected, while 1, 0 or a negative number is read with the same layout.
        val version = json.get("schema_version")?.takeIf { it.isJsonPrimitive }?.asInt ?: CombatReactionTableAsset.SCHEMA_VERSION
        require(version <= CombatReactionTableAsset.SCHEMA_VERSION) { "反应表版本 $version 不受支持。" }
        CombatReactionTableAsset(
            id = json.string("id"),
            displayName = json.string("display_name"),
            columns = json.objects("columns").map { column ->
                CombatReactionColumn(
                    field = column.string("field"),
                    valueType = valueType(column.string("value_type")),
                )
            },
            rules = json.objects("rules").map(::decodeRule),
        )
    }

    private fun encodeRule(rule: CombatReactionRule): JsonObject = JsonObject().also { json ->
        json.addProperty("id", rule.id)
        json.addProperty("name", rule.name)
        json.addProperty("enabled", rule.enabled)
        json.add("conditions", JsonArray().also { conditions ->
            rule.conditions.forEach { condition ->
                conditions.add(JsonObject().also {
                    it.addProperty("field", condition.field)
                    it.addProperty("value_type", condition.valueType.serializedName)
                    it.addProperty("operator", condition.operator.serializedName)
                    it.addProperty("value", condition.value)
                    // note is left out when empty. decode reads an absent note as "", so an
                    // encode-decode round trip gives an equal condition.
                    if (condition.note.isNotEmpty()) it.addProperty("note", condition.note)
                })
            }
        })
        json.add("output", JsonObject().also { it.addProperty("animation_id", rule.output.animationId) })
    }

    /**
     * Missing scalars become "" and a missing enabled becomes true, matching the data class
     * defaults, so a rule stored as {} decodes equal to CombatReactionRule(). An output that is
     * absent or not an object gives an empty animation id.
     */
    private fun decodeRule(json: JsonObject): CombatReactionRule = CombatReactionRule(
        id = json.string("id"),
        name = json.string("name"),
        enabled = json.get("enabled")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true,
        conditions = json.objects("conditions").map { condition ->
            val operatorName = condition.string("operator")
            CombatReactionCondition(
                field = condition.string("field"),
                valueType = valueType(condition.string("value_type")),
                operator = if (operatorName.isBlank()) {
                    // A blank or missing operator means EQUALS. A non-blank name that matches no
                    // operator fails the whole table rather than dropping the condition.
                    CombatReactionOperator.EQUALS
                } else {
                    CombatReactionOperator.fromSerializedName(operatorName)
                        ?: throw IllegalArgumentException("反应表条件运算符 $operatorName 无效。")
                },
                value = condition.string("value"),
                note = condition.string("note"),
            )
        },
        output = CombatReactionOutput(
            animationId = json.get("output")?.takeIf(JsonElement::isJsonObject)?.asJsonObject?.string("animation_id").orEmpty()
        ),
    )

    /**
     * Blank means TEXT. Anything else must equal a serialized or enum name, ignoring case and
     * surrounding spaces, e.g. " Number " gives NUMBER.
     */
    private fun valueType(name: String): CombatReactionValueType =
        if (name.isBlank()) {
            CombatReactionValueType.TEXT
        } else {
            CombatReactionValueType.fromSerializedName(name) ?: throw IllegalArgumentException("反应表值类型 $name 无效。")
        }

    /**
     * Missing and JSON null both read as "". A number or boolean primitive comes back as its text,
     * e.g. 3 becomes "3". An object or array fails the require.
     */
    private fun JsonObject.string(name: String): String {
        val value = get(name) ?: return ""
        if (value.isJsonNull) return ""
        require(value.isJsonPrimitive) { "反应表字段 $name 必须是文本。" }
        return value.asString
    }

    /**
     * A missing or null array reads as empty. Every element must be an object, so one stray string
     * or number fails the whole table.
     */
    private fun JsonObject.objects(name: String): List<JsonObject> {
        val value = get(name) ?: return emptyList()
        if (value.isJsonNull) return emptyList()
        require(value.isJsonArray) { "反应表字段 $name 必须是数组。" }
        return value.asJsonArray.map { element ->
            require(element.isJsonObject) { "反应表字段 $name 只能包含对象。" }
            element.asJsonObject
        }
    }
}
