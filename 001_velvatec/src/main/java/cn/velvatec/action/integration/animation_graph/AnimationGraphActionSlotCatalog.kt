/*
 * Collects the slot ids of action-slot nodes from every animation graph blueprint in the file
 * store and returns them as one sorted list without repeats. loadSlotIds passes each listed
 * blueprint to extractSlotIds. That walks the blueprint's "execution" array and hands each object
 * node to collectNodeSlot. collectNodeSlot keeps only action-slot nodes and reads their id first
 * from literal inputs, then from the parameter containers.
 */
package cn.velvatec.action.integration.animation_graph

import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import com.google.gson.JsonElement
import com.google.gson.JsonObject

object AnimationGraphActionSlotCatalog {

    private const val ACTION_SLOT_NODE_TYPE = "sparkcore:action_slot"
    /**
     * Order matters: the first container holding a string slotId or slot_id wins.
     */
    private val PARAMETER_CONTAINERS = listOf(
        "default_params",
        "defaultParams",
        "inputValues",
        "input_values",
        "parameters",
        "params",
    )

    /**
     * Any exception thrown while listing or reading sources becomes a failed Result. An id used in
     * several graphs appears once.
     */
    fun loadSlotIds(): Result<List<String>> = runCatching {
        AnimationGraphFileStore.listSources(true)
            .flatMap { source -> extractSlotIds(source.blueprint) }
            .distinct()
            .sorted()
    }

    internal fun extractSlotIds(blueprint: JsonObject): Set<String> {
        // The linked set drops repeats within one blueprint and keeps first-seen order.
        val result = linkedSetOf<String>()
        val nodes = blueprint.get("execution")
        // A missing or non-array "execution" yields an empty set.
        if (nodes != null && nodes.isJsonArray) {
            nodes.asJsonArray.forEach { node ->
                if (node.isJsonObject) {
                    collectNodeSlot(node.asJsonObject, result)
                }
            }
        }
        return result
    }

    private fun collectNodeSlot(node: JsonObject, result: MutableSet<String>) {
        // "type" takes precedence over "defId", so a node whose type is some other string is
        // skipped even if its defId matches.
        val nodeType = node.string("type") ?: node.string("defId") ?: return
        if (nodeType != ACTION_SLOT_NODE_TYPE) return

        // Lookup order is inputs.slotId, inputs.slot_id, then each container with slotId before
        // slot_id; e.g. inputs {"slotId":{"value":"  "}} trims to empty, gives null and falls
        // through to the containers.
        val slotId = readLiteralInput(node, "slotId")
            ?: readLiteralInput(node, "slot_id")
            ?: PARAMETER_CONTAINERS.firstNotNullOfOrNull { key ->
                node.objectOrNull(key)?.let { parameters ->
                    parameters.string("slotId") ?: parameters.string("slot_id")
                }
            }
        // Container values are not trimmed earlier, so a blank one is still chosen and then drops
        // the node here without trying later containers.
        if (!slotId.isNullOrBlank()) result += slotId.trim()
    }

    private fun readLiteralInput(node: JsonObject, key: String): String? {
        val inputs = node.objectOrNull("inputs") ?: return null
        val element = inputs.get(key) ?: return null
        return when {
            // Accepts a bare string or an object whose "value" is a string; numbers and other
            // shapes give null.
            element.isJsonPrimitive && element.asJsonPrimitive.isString -> element.asString
            element.isJsonObject -> element.asJsonObject.string("value")
            else -> null
        }?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun JsonObject.objectOrNull(name: String): JsonObject? =
        get(name)?.takeIf(JsonElement::isJsonObject)?.asJsonObject

    private fun JsonObject.string(name: String): String? =
        get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
}
