/*
 * Turns loosely typed trigger payloads (an existing instance, a Boolean or a map) into one
 * immutable record, and can turn that record back into an ordered map. fromAny is the entry point;
 * it unwraps a map one level through its trigger keys and hands it to fromMap. fromMap accepts
 * several alias keys per field and coerces values leniently. identity joins source, name, sequence
 * and token into a single key.
 */
package cn.velvatec.animation_graph.data

import java.util.Locale

/**
 * tick defaults to Long.MIN_VALUE, which is the same fallback fromMap uses when no tick key yields
 * a number.
 */
data class ActiveAnimationTriggerData(
    val triggered: Boolean = false,
    val sequence: Long = 0L,
    val name: String = "",
    val source: String = "",
    val token: String = "",
    val value: Any? = null,
    val tick: Long = Long.MIN_VALUE
) {
    /**
     * Empty fields keep their separators: a Boolean true from fromAny gives "boolean::0:true".
     */
    val identity: String
        get() = listOf(source, name, sequence.toString(), token).joinToString(":")

    /**
     * linkedMapOf keeps this key order, and the derived identity is included alongside the stored
     * fields.
     */
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "triggered" to triggered,
        "sequence" to sequence,
        "name" to name,
        "source" to source,
        "token" to token,
        "value" to value,
        "tick" to tick,
        "identity" to identity
    )

    companion object {
        fun fromAny(raw: Any?): ActiveAnimationTriggerData? {
            return when (raw) {
                null -> null
                is ActiveAnimationTriggerData -> raw
                is Boolean -> ActiveAnimationTriggerData(triggered = raw, source = "boolean", token = raw.toString())
                is Map<*, *> -> {
                    // A map may wrap the trigger under one of several keys, or be the trigger itself.
                    @Suppress("UNCHECKED_CAST")
                    val map = raw as Map<String, Any?>
                    // Takes the first non-null value of the three keys in that order; if that
                    // value is not a map, for example "trigger" to true, the outer map itself is
                    // read instead.
                    val nested = map["trigger"] ?: map["actionTrigger"] ?: map["action_trigger"]
                    if (nested is Map<*, *>) fromMap(nested) else fromMap(raw)
                }
                else -> null
            }
        }

        private fun fromMap(raw: Map<*, *>): ActiveAnimationTriggerData {
            // Keys are stringified so that maps with non-String keys still work; when two keys
            // stringify alike, associate keeps the later entry.
            val map = raw.entries.associate { it.key.toString() to it.value }
            return ActiveAnimationTriggerData(
                triggered = coerceBoolean(map["triggered"] ?: map["accepted"] ?: map["entered"], false),
                sequence = coerceLong(map["sequence"] ?: map["seq"], 0L),
                name = map["name"]?.toString().orEmpty(),
                source = map["source"]?.toString().orEmpty(),
                token = (map["token"] ?: map["nonce"] ?: map["id"] ?: map["identity"])?.toString().orEmpty(),
                value = map["value"],
                tick = coerceLong(map["tick"] ?: map["physicsTick"] ?: map["physics_tick"], Long.MIN_VALUE)
            )
        }

        // Numbers count as true only above 0.5, so 1 is true and 0.5 is false. Strings not in the
        // set give false, not the default; only other types fall back to the default.
        private fun coerceBoolean(value: Any?, default: Boolean): Boolean = when (value) {
            is Boolean -> value
            is Number -> value.toDouble() > 0.5
            is String -> value.trim().lowercase(Locale.ROOT) in setOf("1", "true", "yes", "on", "accepted", "entered")
            else -> default
        }

        // Numbers are truncated, so 2.9 becomes 2, while a string such as "2.5" fails toLongOrNull
        // and yields the default.
        private fun coerceLong(value: Any?, default: Long): Long = when (value) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull() ?: default
            else -> default
        }
    }
}
