/*
 * Converts between Gson JSON trees and plain Kotlin maps, lists and scalars, in both directions.
 * parseObject trims the raw text and parses it, then walks the result through jsonObjectToMap and
 * jsonToAny, which recurse into nested objects and arrays and keep insertion order. toJsonObject
 * and toJsonString go the other way through anyToJson. Text that is blank, malformed or not a JSON
 * object yields an empty map rather than an exception.
 */
package cn.velvatec.animation.playback.notify

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

object AnimationNotifyPayloadJson {
    @JvmStatic
    fun parseObject(raw: String?): LinkedHashMap<String, Any?> {
        val text = raw?.trim().orEmpty()
        if (text.isBlank()) return linkedMapOf()
        // runCatching swallows parse failures, so malformed text ends in an empty map, the same as
        // blank text or a top-level array or scalar.
        val parsed = runCatching { JsonParser.parseString(text) }.getOrNull()
        return if (parsed != null && parsed.isJsonObject) {
            jsonObjectToMap(parsed.asJsonObject)
        } else {
            linkedMapOf()
        }
    }

    fun toJsonObject(values: Map<String, Any?>): JsonObject =
        JsonObject().apply {
            // Blank keys are dropped only at this top level; nested maps written by anyToJson keep
            // every non-null key.
            values.forEach { (key, value) ->
                if (key.isNotBlank()) {
                    add(key, anyToJson(value))
                }
            }
        }

    fun toJsonString(values: Map<String, Any?>): String = toJsonObject(values).toString()

    fun jsonObjectToMap(root: JsonObject): LinkedHashMap<String, Any?> =
        LinkedHashMap<String, Any?>().also { destination ->
            root.entrySet().forEach { (key, value) ->
                destination[key] = jsonToAny(value)
            }
        }

    fun jsonToAny(element: JsonElement): Any? =
        when {
            element.isJsonNull -> null
            element.isJsonPrimitive -> {
                val primitive = element.asJsonPrimitive
                when {
                    primitive.isBoolean -> primitive.asBoolean
                    // Every JSON number comes back as a Double, so 3 reads back as 3.0.
                    primitive.isNumber -> primitive.asDouble
                    else -> primitive.asString
                }
            }
            element.isJsonArray -> element.asJsonArray.map(::jsonToAny)
            element.isJsonObject -> jsonObjectToMap(element.asJsonObject)
            else -> null
        }

    fun anyToJson(value: Any?): JsonElement =
        when (value) {
            null -> JsonNull.INSTANCE
            is Boolean -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is String -> JsonPrimitive(value)
            is Map<*, *> ->
                JsonObject().apply {
                    value.forEach { (key, child) ->
                        if (key != null) {
                            // Keys are written through toString(), so two distinct keys with the
                            // same text collapse into one entry, and the later one wins.
                            add(key.toString(), anyToJson(child))
                        }
                    }
                }
            is Iterable<*> ->
                JsonArray().apply {
                    value.forEach { add(anyToJson(it)) }
                }
            is Array<*> ->
                JsonArray().apply {
                    value.forEach { add(anyToJson(it)) }
                }
            else -> JsonPrimitive(value.toString())
        }
}
