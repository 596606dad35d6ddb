/*
 * Parses configured default strings into typed values (boolean, Int, Long, Double or trimmed
 * text). applyStableDefaults writes them into an SCXML Context through StateTreeVariableResolver,
 * and stateDefaults returns them for one state.
 */
package cn.velvatec.state_tree.runtime

import cn.velvatec.state_tree.evaluator.StateTreeVariableResolver
import cn.velvatec.state_tree.model.StateTreeMetadata

import org.apache.commons.scxml2.Context

object StateTreeVariableDefaults {

    @JvmStatic
    fun applyStableDefaults(
        ctx: Context?,
        defaults: Map<String, String>,
        treeId: String = "",
        reason: String = "",
    ) {
        if (ctx == null || defaults.isEmpty()) return

        val written = mutableListOf<String>()
        defaults.forEach { (name, expr) ->
            val key = name.trim()
            // Names that are blank after trimming are skipped, so no variable is set under an
            // empty key.
            if (key.isEmpty()) return@forEach
            val parsed = parse(expr)
            StateTreeVariableResolver.setVar(ctx, key, parsed)
            written += key
        }
    }

    @JvmStatic
    fun stateDefaults(metadata: StateTreeMetadata, stateId: String?): Map<String, Any?> {
        val id = stateId?.trim().orEmpty()
        // A null or blank state id returns no defaults rather than looking up an empty key.
        if (id.isEmpty()) return emptyMap()
        val map = metadata.stateVariableDefaults[id] ?: return emptyMap()
        return map.mapValues { (_, v) -> parse(v) }
    }

    @JvmStatic
    fun typeName(value: Any?): String = when (value) {
        null -> "null"
        is Boolean -> "boolean"
        is Int, is Long -> "integer"
        is Float, is Double -> "decimal"
        is String -> "string"
        else -> value::class.java.simpleName
    }

    @JvmStatic
    fun parse(raw: String?): Any? {
        val value = raw?.trim().orEmpty()
        // Null or blank input becomes an empty string, not null.
        if (value.isEmpty()) return ""
        if (value.equals("true", ignoreCase = true)) return true
        if (value.equals("false", ignoreCase = true)) return false
        // The narrowest type wins: "42" gives Int 42, "3000000000" overflows Int and gives Long,
        // and "1.5" gives Double 1.5.
        value.toIntOrNull()?.let { return it }
        value.toLongOrNull()?.let { return it }
        value.toDoubleOrNull()?.let { return it }
        return value
    }
}
