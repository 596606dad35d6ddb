package cn.velvatec.tools.blueprint.client.mgmc

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * The parameter table of the graph-parameters batch node: a JSON array of
 * `{"name": n, "type": t, "value": v}` entries, edited as text rows.
 */
object GraphParameterTablePayloads {
    /** The scalar parameter types a row can hold, in the order the type button cycles them. */
    val TYPES = listOf("float", "int", "boolean", "string")

    class Row(var name: String, var type: String, var value: String)

    /** A built table, or the error that stopped it. */
    data class BuildResult(val value: JsonArray?, val error: String?)

    fun nextType(type: String): String {
        // An unknown type has index -1 and moves to the first type; the last type wraps to it too.
        val index = TYPES.indexOf(type.trim().lowercase())
        return TYPES[(index + 1) % TYPES.size]
    }

    /** Rows of a stored table; anything that is no table gives no rows. */
    fun rowsFrom(element: JsonElement?): MutableList<Row> {
        val rows = mutableListOf<Row>()
        val array = element?.takeIf { it.isJsonArray }?.asJsonArray ?: return rows
        array.forEach { entry ->
            val obj = entry.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEach
            val name = obj.primitiveText("name") ?: return@forEach
            val value = obj.get("value")
            // A stored type is kept only if it is one of TYPES; otherwise it is guessed from the
            // value.
            val type = obj.primitiveText("type")?.lowercase()?.takeIf { it in TYPES } ?: typeOf(value)
            rows += Row(name, type, value?.let { displayValueText(it) }.orEmpty())
        }
        return rows
    }

    fun build(rows: List<Row>): BuildResult {
        val table = JsonArray()
        val seen = HashSet<String>()
        rows.forEachIndexed { index, row ->
            val name = row.name.trim()
            // Rows are numbered from 1 in errors.
            if (name.isEmpty()) return BuildResult(null, "第 ${index + 1} 行缺少参数名")
            // Names are compared after trimming and are case-sensitive.
            if (!seen.add(name)) return BuildResult(null, "参数名重复：$name")
            val type = row.type.trim().lowercase()
            // Empty text stores 0 for float and int and false for boolean.
            val value = parseValue(type, row.value.trim())
                ?: return BuildResult(null, "参数 $name 的值不是有效的 $type：${row.value}")
            table.add(JsonObject().apply {
                addProperty("name", name)
                addProperty("type", type)
                add("value", value)
            })
        }
        return BuildResult(table, null)
    }

    /** A primitive's text as shown in a field: numbers without a needless ".0", strings unquoted. */
    @JvmStatic
    fun displayValueText(value: JsonElement): String {
        if (!value.isJsonPrimitive) return value.toString()
        val primitive = value.asJsonPrimitive
        return when {
            primitive.isNumber -> {
                val number = primitive.asDouble
                // The 1e15 bound keeps toLong exact. 3.0 shows as "3", while 2.5 and NaN keep
                // their own text.
                if (number == Math.rint(number) && !number.isInfinite() && Math.abs(number) < 1e15) number.toLong().toString()
                else primitive.asString
            }
            else -> primitive.asString
        }
    }

    /** A one-line summary of a parameter table, or null when the value is no table. */
    @JvmStatic
    fun summary(value: JsonElement): String? {
        if (!value.isJsonArray) return null
        val names = value.asJsonArray.map { entry ->
            entry.takeIf { it.isJsonObject }?.asJsonObject?.primitiveText("name") ?: return null
        }
        // An empty table gives no summary.
        if (names.isEmpty()) return null
        val rows = rowsFrom(value)
        return rows.joinToString(", ") { "${it.name}=${it.value}" }
    }

    /**
     * Floats must be finite; "int" rejects fractions such as "1.5"; an unknown type fails the row.
     */
    private fun parseValue(type: String, text: String): JsonElement? = when (type) {
        "float" -> text.ifEmpty { "0" }.toFloatOrNull()?.takeIf { it.isFinite() }?.let { JsonPrimitive(it) }
        "int" -> text.ifEmpty { "0" }.toIntOrNull()?.let { JsonPrimitive(it) }
        "boolean" -> when (text.lowercase()) {
            "true", "1" -> JsonPrimitive(true)
            "", "false", "0" -> JsonPrimitive(false)
            else -> null
        }
        "string" -> JsonPrimitive(text)
        else -> null
    }

    private fun typeOf(value: JsonElement?): String {
        // A missing or non-primitive value and every number, whole ones included, count as float.
        val primitive = value?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: return "float"
        return when {
            primitive.isBoolean -> "boolean"
            primitive.isString -> "string"
            else -> "float"
        }
    }

    private fun JsonObject.primitiveText(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString
}
