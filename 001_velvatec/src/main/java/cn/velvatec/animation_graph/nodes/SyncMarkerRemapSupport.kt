/*
 * Collects sync marker name remappings from loosely typed configuration into a single ordered map.
 * Inputs can be JSON objects, maps, lists of from/to entries, nested arrays, or delimited strings.
 * All of them pass through one put step that trims names and drops empty or identity pairs.
 */
package cn.velvatec.animation_graph.nodes

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * The arguments are merged in order. A later mapping for the same source overwrites the target but
 * keeps the source's original position in the map.
 */
fun parseSyncMarkerNameRemap(vararg rawValues: Any?): Map<String, String> {
    val remap = linkedMapOf<String, String>()
    rawValues.forEach { value ->
        appendSyncMarkerNameRemap(value, remap)
    }
    return remap
}

private fun appendSyncMarkerNameRemap(raw: Any?, remap: MutableMap<String, String>) {
    when (raw) {
        null -> {}
        is JsonObject -> {
            raw.entrySet().forEach { (name, value: JsonElement?) ->
                putSyncMarkerNameRemap(
                    remap = remap,
                    from = name,
                    to = value?.takeUnless { it.isJsonNull }?.let {
                        // A JSON null becomes an empty string and is skipped. An object or array
                        // value is stored as its JSON text.
                        if (it.isJsonPrimitive) it.asString else it.toString()
                    }.orEmpty(),
                )
            }
        }
        is Map<*, *> -> {
            raw.forEach { (name, value) ->
                putSyncMarkerNameRemap(
                    remap = remap,
                    from = name?.toString(),
                    to = value?.toString(),
                )
            }
        }
        is Iterable<*> -> {
            raw.forEach { item ->
                if (item is Map<*, *>) {
                    // Each list entry can name its pair under several keys. The first non-null key
                    // in each group wins, for example "from" before "source".
                    val from = item["from"] ?: item["source"] ?: item["authored"]
                    val to = item["to"] ?: item["target"] ?: item["sync"]
                    putSyncMarkerNameRemap(
                        remap = remap,
                        from = from?.toString(),
                        to = to?.toString(),
                    )
                } else {
                    // A list item that is not a map is parsed recursively, so strings and nested
                    // arrays inside a list also work.
                    appendSyncMarkerNameRemap(item, remap)
                }
            }
        }
        is Array<*> -> raw.forEach { item -> appendSyncMarkerNameRemap(item, remap) }
        is String -> parseSyncMarkerNameRemapString(raw, remap)
        else -> {}
    }
}

private fun parseSyncMarkerNameRemapString(raw: String, remap: MutableMap<String, String>) {
    raw.split(',', ';', '\n')
        .asSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .forEach { token ->
            val delimiter = listOf("->", "=", ":").firstOrNull { token.contains(it) } ?: return@forEach
            val index = token.indexOf(delimiter)
            putSyncMarkerNameRemap(
                remap = remap,
                from = token.substring(0, index),
                to = token.substring(index + delimiter.length),
            )
        }
}

private fun putSyncMarkerNameRemap(
    remap: MutableMap<String, String>,
    from: String?,
    to: String?,
) {
    val source = from?.trim()?.takeIf { it.isNotEmpty() } ?: return
    val target = to?.trim()?.takeIf { it.isNotEmpty() } ?: return
    // An identity pair is skipped. It does not remove an earlier mapping for the same source.
    if (source == target) {
        return
    }
    remap[source] = target
}
