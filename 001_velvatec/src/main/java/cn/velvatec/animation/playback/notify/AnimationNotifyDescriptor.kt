/*
 * Describes one notify type by its field schemas and turns a loosely typed raw field map into an
 * ordered, typed map. normalizeFields resolves each schema field from the raw map, by its name or
 * else a legacy alias, and passes the value through coerceFieldValue, which hands vectors and JSON
 * to coerceVec3 and coerceJson. Fields that fail their isVisible check against the coerced values
 * are then dropped, unless preserveHiddenFields is set. defaultFields is the same path with an
 * empty input.
 */
package cn.velvatec.animation.playback.notify

import cn.velvatec.tools.common.authoring.AuthoringFieldSchema
import cn.velvatec.tools.common.authoring.AuthoringFieldType
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

data class AnimationNotifyDescriptor(
    val type: String,
    val kind: AnimationNotifyKind,
    val fields: List<AuthoringFieldSchema>,
    val displayName: String = type,
    val category: String = "Gameplay",
    val description: String = "",
    val iconKey: String = "",
    val editable: Boolean = true,
    val legacy: Boolean = false,
    val legacyFieldAliases: Map<String, List<String>> = emptyMap(),
    val preserveHiddenFields: Boolean = false,
    /** Whether a window of this type ends with an animation-end event, and the field aliases that event reads. */
    val emitsAnimationEndEvent: Boolean = false,
    val animationEndFieldAliases: Map<String, List<String>> = emptyMap(),
) {

    fun defaultFields(): LinkedHashMap<String, Any?> {
        // Every field takes its coerced default, and hidden fields are still filtered out.
        return normalizeFields(emptyMap())
    }

    fun normalizeFields(raw: Map<String, Any?>): LinkedHashMap<String, Any?> {
        val coerced = LinkedHashMap<String, Any?>()

        fields.forEach { schema ->
            // Falls back to the first legacy alias present in the raw map.
            val aliasValue = if (raw.containsKey(schema.name)) {
                raw[schema.name]
            } else {
                legacyFieldAliases[schema.name]?.firstOrNull { raw.containsKey(it) }?.let { raw[it] }
            }
            // An explicit null in the raw map also falls back to the schema default, just like a
            // missing key.
            coerced[schema.name] = coerceFieldValue(aliasValue ?: schema.defaultValue, schema)
        }

        val visibleFields = if (preserveHiddenFields) {
            fields
        } else {
            // Visibility is checked against the full coerced map, so a field's check can read
            // fields that are themselves about to be dropped.
            fields.filter { it.isVisible(coerced) }
        }

        // Output order follows the fields list, not the raw map.
        return visibleFields.associateTo(LinkedHashMap<String, Any?>()) { schema ->
            schema.name to coerced[schema.name]
        }
    }

    private fun coerceFieldValue(value: Any?, schema: AuthoringFieldSchema): Any? {
        return when (schema.type) {
            // If parsing fails, the uncoerced schema default is returned. For example, "yes" gives
            // null from toBooleanStrictOrNull, so the default is used.
            AuthoringFieldType.BOOLEAN -> (value as? Boolean)
                ?: value?.toString()?.toBooleanStrictOrNull()
                ?: schema.defaultValue
            // A Number is truncated, so 2.7 becomes 2, but the string "2.7" fails toIntOrNull and
            // falls back to the default.
            AuthoringFieldType.INT -> (value as? Number)?.toInt()
                ?: value?.toString()?.toIntOrNull()
                ?: schema.defaultValue
            AuthoringFieldType.FLOAT -> (value as? Number)?.toDouble()
                ?: value?.toString()?.toDoubleOrNull()
                ?: schema.defaultValue
            AuthoringFieldType.STRING,
            AuthoringFieldType.GAMEPLAY_TAG,
            AuthoringFieldType.BONE,
            AuthoringFieldType.SOCKET -> value?.toString() ?: schema.defaultValue
            // Options match case-insensitively, but the raw casing is kept: "idle" passes against
            // "Idle" and stays "idle".
            AuthoringFieldType.ENUM -> value?.toString()?.takeIf { raw ->
                schema.options.isEmpty() || schema.options.any { it.equals(raw, ignoreCase = true) }
            } ?: schema.defaultValue
            AuthoringFieldType.VEC3 -> coerceVec3(value) ?: coerceVec3(schema.defaultValue) ?: listOf(0.0, 0.0, 0.0)
            AuthoringFieldType.JSON -> coerceJson(value)
                ?: coerceJson(schema.defaultValue)
                ?: JsonObject()
        }
    }

    private fun coerceJson(value: Any?): JsonElement? {
        return when (value) {
            null -> null
            is JsonElement -> value.deepCopy()
            is Map<*, *>, is Iterable<*>, is Array<*> -> Gson().toJsonTree(value)
            is String -> runCatching { JsonParser.parseString(value) }.getOrNull()
            else -> null
        }
    }

    private fun coerceVec3(value: Any?): List<Double>? {
        val coerced = when (value) {
            is Iterable<*> -> value.mapNotNull { it.vecComponentOrNull() }
            is Array<*> -> value.mapNotNull { it.vecComponentOrNull() }
            is Map<*, *> -> listOf(value["x"], value["y"], value["z"]).mapNotNull { it.vecComponentOrNull() }
            else -> value?.toString()
                ?.split(';', ',', ' ')
                ?.filter { it.isNotBlank() }
                ?.mapNotNull { it.toDoubleOrNull() }
                .orEmpty()
        }
        // Exactly three parsed components are required; anything else yields null so the caller
        // can fall back.
        return coerced.takeIf { it.size == 3 }
    }

    private fun Any?.vecComponentOrNull(): Double? {
        return when (this) {
            is Number -> toDouble()
            is String -> trim().toDoubleOrNull()
            else -> null
        }
    }
}
