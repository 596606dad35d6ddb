/*
 * Builds a one-line JSON object for mirror logs from key/value pairs, escaping strings on the way.
 * Lists and maps keep only string and number items and silently skip the rest. A value of any
 * other type is written as its quoted toString.
 */
package cn.velvatec.state_tree.mirror

object StateTreeMirrorLog {
    fun buildJson(vararg pairs: Pair<String, Any?>): String {
        return buildString {
            append("{")
            append(
                pairs.mapNotNull { (key, value) ->
                    when (value) {
                        // Returning null drops the whole pair, so buildJson("a" to null, "b" to 1)
                        // gives {"b":1}.
                        null -> null
                        is String -> "\"$key\":\"${value.escapeJson()}\""
                        is Number -> "\"$key\":$value"
                        is Boolean -> "\"$key\":$value"
                        is List<*> -> {
                            // Nulls, nested lists and any other non-string, non-number items are
                            // dropped, so listOf("x", null, 2) becomes ["x",2].
                            val items = value.mapNotNull { item ->
                                when (item) {
                                    is String -> "\"${item.escapeJson()}\""
                                    is Number -> item.toString()
                                    else -> null
                                }
                            }.joinToString(",")
                            "\"$key\":[$items]"
                        }
                        is Map<*, *> -> {
                            val mapEntries = value.entries.mapNotNull { (k, v) ->
                                if (k == null) return@mapNotNull null
                                val kStr = k.toString()
                                when (v) {
                                    is String -> "\"${kStr.escapeJson()}\":\"${v.escapeJson()}\""
                                    is Number -> "\"${kStr.escapeJson()}\":$v"
                                    else -> null
                                }
                            }.joinToString(",")
                            "\"$key\":{$mapEntries}"
                        }
                        else -> "\"$key\":\"${value.toString().escapeJson()}\""
                    }
                }.joinToString(",")
            )
            append("}")
        }
    }

    /**
     * Backslashes are replaced first. Doing it later would double the backslashes just added
     * before quotes and control characters.
     */
    private fun String.escapeJson(): String = this
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\t", "\\t")
}
