/*
 * Recursively rewrites a graph-parameter JSON tree in place and reports whether anything changed.
 * normalize first makes sure a "parameters" object exists and hands it to
 * AnimationGraphInputParameters.ensureIn. It then walks the whole root depth first through
 * normalizeElement, normalizeArray and normalizeObject. Along the way it rewrites any
 * param_comparison rule on locomotion_intent_active or locomotion_recently_moving into an
 * inputMagnitude test, and ORs each step's changed flag upward.
 */
package cn.velvatec.animation_graph.input

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * 统一校准图参数 JSON 中的输入 token 与旧阈值。
 */
object AnimationGraphInputGraphNormalizer {
    private const val MOVE_THRESHOLD = 0.05f

    fun normalize(root: JsonObject): Boolean {
        var changed = false
        // A missing "parameters" key, or one holding a non-object value, is replaced by a new
        // empty object, and that counts as a change.
        val parameters = getAsJsonObjectOrNull(root, "parameters") ?: JsonObject().also {
            root.add("parameters", it)
            changed = true
        }
        // The call sits left of `||` so it always runs; with the operands swapped, a prior change
        // would short-circuit and skip it. The same ordering is used for every accumulated flag
        // below.
        changed = AnimationGraphInputParameters.ensureIn(parameters) || changed
        // The walk covers the entire root, including the parameters object just ensured.
        changed = normalizeElement(root) || changed
        return changed
    }

    private fun normalizeElement(element: JsonElement?): Boolean {
        if (element == null || element.isJsonNull) {
            return false
        }

        return when {
            element.isJsonObject -> normalizeObject(element.asJsonObject)
            element.isJsonArray -> normalizeArray(element.asJsonArray)
            else -> false
        }
    }

    private fun normalizeArray(array: JsonArray): Boolean {
        var changed = false
        array.forEach { child ->
            changed = normalizeElement(child) || changed
        }
        return changed
    }

    private fun normalizeObject(obj: JsonObject): Boolean {
        var changed = false
        // The object itself is checked as a rule before its children, so nested rules inside a
        // rewritten rule are still visited.
        changed = normalizeLocomotionRule(obj) || changed
        obj.entrySet().map { it.value }.forEach { child ->
            changed = normalizeElement(child) || changed
        }
        return changed
    }

    /**
     * For example, {"type":"param_comparison","param_name":"locomotion_recently_moving"} becomes
     * param_name "inputMagnitude" with threshold 0.05, and its other fields are left untouched. An
     * already rewritten rule no longer matches, so running normalize twice reports no change the
     * second time.
     */
    private fun normalizeLocomotionRule(rule: JsonObject): Boolean {
        if (getAsStringOrNull(rule, "type") != "param_comparison") {
            return false
        }
        val paramName = getAsStringOrNull(rule, "param_name") ?: return false
        if (paramName != "locomotion_intent_active" && paramName != "locomotion_recently_moving") {
            return false
        }

        rule.addProperty("param_name", "inputMagnitude")
        rule.addProperty("threshold", MOVE_THRESHOLD)
        return true
    }

    private fun getAsJsonObjectOrNull(obj: JsonObject, key: String): JsonObject? {
        val element = obj.get(key) ?: return null
        return if (element.isJsonObject) element.asJsonObject else null
    }

    /**
     * Yields null for a missing key, an object, an array or a non-string primitive, so a numeric
     * "type" never matches a rule name.
     */
    private fun getAsStringOrNull(obj: JsonObject, key: String): String? {
        val element = obj.get(key) ?: return null
        if (!element.isJsonPrimitive || !element.asJsonPrimitive.isString) {
            return null
        }
        return element.asString
    }
}
