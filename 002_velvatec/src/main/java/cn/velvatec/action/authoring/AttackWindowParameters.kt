/*
 * Keeps the parameters of every attack-hitbox node in a graph JSON in step. read reports a field
 * only when no node links it and every node resolves to the same value, falling back to the
 * defaults. write changes only those fields, updating each node's inputs and the matching UI
 * node's inputValues.
 */
package cn.velvatec.action.authoring

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * 在所有攻击判定节点之间同步受支持的参数。
 * 只有当所有节点的取值一致且均未连线时，该字段才可编辑。
 */
object AttackWindowParameters {
    private const val NODE = "dbe_npc:attack_hitbox_check"
    /**
     * These keys are the only supported fields, and each default's type decides how stored values
     * are coerced when read.
     */
    val defaults: Map<String, Any> = linkedMapOf(
        "auto_damage" to true, "damage" to 1.0, "damage_type" to "mob_attack",
        "knockback_multiplier" to 1.0, "ignore_hurt_invulnerability" to false, "max_targets" to 4
    )
    private val gson = Gson()

    /**
     * This skips non-object entries and returns an empty list when the "execution" array is
     * missing.
     */
    private fun nodes(graph: JsonObject): List<JsonObject> =
        graph.getAsJsonArray("execution")?.mapNotNull { element ->
            element.takeIf { it.isJsonObject }?.asJsonObject?.takeIf { it.get("type")?.asString == NODE }
        } ?: emptyList()

    fun read(json: String): Map<String, Any> {
        val graph = JsonParser.parseString(json).asJsonObject
        val attacks = nodes(graph)
        if (attacks.isEmpty()) return emptyMap()
        return buildMap {
            defaults.forEach { (name, default) ->
                val values = attacks.map { node ->
                    val holder = node.getAsJsonObject("inputs")?.get(name)
                    // This returns from the defaults.forEach lambda, so a link on any single node
                    // removes the key from the result.
                    if (holder != null && holder.isJsonObject && holder.asJsonObject.get("type")?.asString == "link") return@forEach
                    // An input may be wrapped as {"type","value"} or stored as a bare value.
                    val value = if (holder != null && holder.isJsonObject) holder.asJsonObject.get("value") else holder
                    if (value != null && !value.isJsonNull) {
                        // Numbers are compared as Double, so a missing max_targets (default 4) and
                        // a stored 4 both become 4.0 and agree.
                        when (default) {
                            is Boolean -> value.asBoolean
                            is Number -> value.asDouble
                            else -> value.asString
                        }
                    } else if (default is Number) {
                        default.toDouble()
                    } else {
                        default
                    }
                }
                // A key is reported only when every attack node resolves to the same value.
                if (values.distinct().size == 1) put(name, values.first())
            }
        }
    }

    fun write(json: String, fields: Map<String, Any?>): String {
        val graph = JsonParser.parseString(json).asJsonObject
        // Fields that read would not report as editable are dropped without an error.
        val editable = read(json).keys
        var changed = false
        nodes(graph).forEach { node ->
            val inputs = node.getAsJsonObject("inputs") ?: JsonObject().also { node.add("inputs", it) }
            val ui = graph.getAsJsonObject("ui")
                ?.getAsJsonArray("nodes")
                ?.firstOrNull { it.asJsonObject.get("id") == node.get("id") }
                ?.asJsonObject
            fields.filterKeys { it in editable }.forEach { (name, value) ->
                val encoded = gson.toJsonTree(value)
                val holder = JsonObject().also { it.addProperty("type", "value"); it.add("value", encoded) }
                // JsonObject equality is structural, so rewriting an unchanged value does not set
                // changed.
                if (inputs.get(name) != holder) {
                    inputs.add(name, holder)
                    changed = true
                }
                if (ui != null) {
                    val values = ui.getAsJsonObject("inputValues") ?: JsonObject().also { ui.add("inputValues", it) }
                    if (values.get(name) != encoded) {
                        // A copy is stored so the same element is not shared with the inputs
                        // holder.
                        values.add(name, encoded.deepCopy())
                        changed = true
                    }
                }
            }
        }
        // When nothing changed, the original string is returned with its formatting intact.
        return if (changed) gson.toJson(graph) else json
    }
}
