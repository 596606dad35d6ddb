package cn.velvatec.gas.hitbox

import com.google.gson.JsonElement
import java.util.Collections

/**
 * Custom fields carried by a hitbox window into its hit payloads: a map from trimmed, non-blank
 * names to plain values (text, numbers, booleans, and lists and maps of them); null values are
 * left out.
 */
object HitboxCustomFields {
    private const val CUSTOM_FIELDS = "custom_fields"
    private const val CUSTOM_PAYLOAD = "customPayload"

    /** Copies the map with trimmed names, dropping blank names; nested maps are copied the same way. */
    @JvmStatic
    fun fromMap(map: Map<*, *>?): Map<String, Any> {
        if (map.isNullOrEmpty()) return emptyMap()
        val result = linkedMapOf<String, Any>()
        // A null key becomes an empty name and is dropped. Keys that differ only in surrounding
        // spaces collapse into one entry, and the later one wins.
        map.forEach { (key, value) ->
            val name = key?.toString()?.trim().orEmpty()
            val copied = copyValue(value)
            if (name.isNotEmpty() && copied != null) result[name] = copied
        }
        // The returned map is read-only.
        return Collections.unmodifiableMap(result)
    }

    /** Reads a JSON object into fields; anything other than an object gives no fields. */
    @JvmStatic
    fun fromJson(element: JsonElement?): Map<String, Any> {
        if (element == null || !element.isJsonObject) return emptyMap()
        val result = linkedMapOf<String, Any>()
        element.asJsonObject.entrySet().forEach { (key, value) ->
            val name = key.trim()
            val copied = jsonValue(value)
            if (name.isNotEmpty() && copied != null) result[name] = copied
        }
        return Collections.unmodifiableMap(result)
    }

    /**
     * The custom fields of a hit payload: its "custom_fields" map, then its "customPayload" (a map
     * or a JSON object), whose fields win on the same name.
     */
    @JvmStatic
    fun fromPayload(payload: Map<*, *>?): Map<String, Any> {
        if (payload.isNullOrEmpty()) return emptyMap()
        val result = linkedMapOf<String, Any>()
        // A "custom_fields" entry that is not a map contributes nothing.
        result.putAll(fromMap(payload[CUSTOM_FIELDS] as? Map<*, *>))
        // Applied second, so customPayload entries overwrite custom_fields entries with the same
        // name; values of any other type are ignored.
        when (val custom = payload[CUSTOM_PAYLOAD]) {
            is Map<*, *> -> result.putAll(fromMap(custom))
            is JsonElement -> result.putAll(fromJson(custom))
        }
        return Collections.unmodifiableMap(result)
    }

    /**
     * Nulls inside lists are kept; only null map values are dropped.
     */
    private fun copyValue(value: Any?): Any? = when (value) {
        is Map<*, *> -> fromMap(value)
        is List<*> -> value.map(::copyValue)
        is JsonElement -> jsonValue(value)
        else -> value
    }

    private fun jsonValue(value: JsonElement): Any? = when {
        value.isJsonNull -> null
        value.isJsonObject -> fromJson(value)
        value.isJsonArray -> value.asJsonArray.map(::jsonValue)
        value.asJsonPrimitive.isBoolean -> value.asBoolean
        // Every JSON number becomes a Double, e.g. 3 is read as 3.0.
        value.asJsonPrimitive.isNumber -> value.asDouble
        else -> value.asString
    }
}
