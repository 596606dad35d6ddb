package cn.velvatec.tools.blueprint.mgmc.nodes.payload

import net.minecraft.network.chat.Component
import net.minecraft.world.entity.Entity

/**
 * Reads event payloads handed to blueprints: builds the payload map a state tree event runs with,
 * turns a payload into call arguments, and reads one key as a given port type with the same
 * coercion everywhere (missing or unconvertible values give the type's empty value).
 */
object BlueprintEventPayloads {
    /**
     * The event data with the entries of its nested "payload" map added, so payload keys can be
     * read at the top level; keys already at the top level are kept.
     */
    @JvmStatic
    fun stateTreeEventPayload(eventData: Map<String, *>): Map<String, Any?> {
        // The merge goes into a copy, so the caller's map is never changed. LinkedHashMap keeps
        // the top-level order, with payload entries after it.
        val merged = LinkedHashMap<String, Any?>(eventData)
        (eventData["payload"] as? Map<*, *>)?.forEach { (key, value) ->
            if (key != null) merged.putIfAbsent(key.toString(), value)
        }
        return merged
    }

    /** A list or array as it is, a map by its values, null as no arguments and anything else alone. */
    @JvmStatic
    fun payloadArgs(payload: Any?): List<Any> = when (payload) {
        // Null elements are dropped everywhere, so [1, null, 2] gives [1, 2].
        null -> emptyList()
        is Collection<*> -> payload.filterNotNull()
        is Array<*> -> payload.filterNotNull()
        is Map<*, *> -> payload.values.filterNotNull()
        else -> listOf(payload)
    }

    /**
     * A null payload or a missing key gives "". Entities become their UUID string and components
     * their displayed text.
     */
    @JvmStatic
    fun payloadStringValue(payload: Map<String, *>?, key: String): String = when (val value = payload?.get(key)) {
        null -> ""
        is Entity -> value.stringUUID
        is Component -> value.string
        else -> value.toString()
    }

    @JvmStatic
    fun payloadDoubleValue(payload: Map<String, *>?, key: String): Double = when (val value = payload?.get(key)) {
        is Number -> value.toDouble()
        is Boolean -> if (value) 1.0 else 0.0
        is String -> value.trim().toDoubleOrNull() ?: 0.0
        else -> 0.0
    }

    /**
     * Strings fall back to double parsing, then truncate toward zero: " 3.7 " gives 3 and "-3.7"
     * gives -3; "abc" gives 0.
     */
    @JvmStatic
    fun payloadIntValue(payload: Map<String, *>?, key: String): Int = when (val value = payload?.get(key)) {
        is Number -> value.toInt()
        is Boolean -> if (value) 1 else 0
        is String -> value.trim().let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() } ?: 0
        else -> 0
    }

    /**
     * Only the text "true", in any case, is true. The string "1" is false, while the number 1 is
     * true.
     */
    @JvmStatic
    fun payloadBooleanValue(payload: Map<String, *>?, key: String): Boolean = when (val value = payload?.get(key)) {
        is Boolean -> value
        is Number -> value.toDouble() != 0.0
        is String -> value.trim().equals("true", ignoreCase = true)
        else -> false
    }

    /**
     * Any value that is not an entity gives null.
     */
    @JvmStatic
    fun payloadEntityValue(payload: Map<String, *>?, key: String): Entity? = payload?.get(key) as? Entity
}
