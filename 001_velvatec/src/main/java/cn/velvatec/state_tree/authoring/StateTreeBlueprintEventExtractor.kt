/*
 * Parses a Blueprint graph JSON string and walks every object in it depth-first, pulling string
 * values from nodes whose "type" or "defId" marks them as send-event, go-to-state or state-tree
 * subgraph nodes. Each public extractor parses the input on its own and returns an empty list when
 * parsing fails. All input values are read through stringInputFrom, which checks several layouts
 * and drops blank strings. The set-based extractors remove duplicates but keep first-seen order,
 * while extractSubGraphLinks returns one entry per qualifying node.
 */
package cn.velvatec.state_tree.authoring

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * 从 Blueprint 图 JSON 中提取状态树语义引用。
 */
object StateTreeBlueprintEventExtractor {
    private const val SEND_EVENT_NODE = "send_state_tree_event"
    private const val GOTO_STATE_NODE = "go_to_state"
    private const val EVENT_NAME = "event_name"
    private const val TARGET_STATE_ID = "target_state_id"
    /**
     * sub_state_id comes before the subgraph id names, so in extractSubGraphLinks it wins when a
     * node has both.
     */
    private val LOCAL_SUB_STATE_ID_INPUTS = listOf("sub_state_id")
    private val STATE_TREE_SUBGRAPH_ID_INPUTS = listOf("subgraph_id", "sub_graph_id")
    private val STATE_TREE_SUBGRAPH_REF_INPUTS = listOf("subgraph_ref", "sub_graph_ref", "state_tree_subgraph_ref")

    data class SubGraphLink(
        val subGraphId: String,
        val ref: String,
        val displayName: String
    )

    fun extractSentEvents(rawJson: String): List<String> {
        // Malformed JSON is swallowed here and yields an empty list rather than an exception.
        val root = runCatching { JsonParser.parseString(rawJson) }.getOrNull() ?: return emptyList()
        // The linked set drops repeats but keeps traversal order, e.g. events A, B, A give [A, B].
        val events = linkedSetOf<String>()
        root.visit { node ->
            if (!node.isSendEventNode()) return@visit
            node.eventNameFrom()?.let(events::add)
        }
        return events.toList()
    }

    fun extractGotoTargets(rawJson: String): List<String> {
        val root = runCatching { JsonParser.parseString(rawJson) }.getOrNull() ?: return emptyList()
        val targets = linkedSetOf<String>()
        root.visit { node ->
            if (!node.isGotoStateNode()) return@visit
            node.stringInputFrom(TARGET_STATE_ID)?.let(targets::add)
        }
        return targets.toList()
    }

    fun extractSubGraphIds(rawJson: String): List<String> {
        val root = runCatching { JsonParser.parseString(rawJson) }.getOrNull() ?: return emptyList()
        val subGraphIds = linkedSetOf<String>()
        root.visit { node ->
            if (!node.isStateTreeSubGraphNode()) return@visit
            (LOCAL_SUB_STATE_ID_INPUTS + STATE_TREE_SUBGRAPH_ID_INPUTS).forEach { inputName ->
                node.stringInputFrom(inputName)?.let(subGraphIds::add)
            }
        }
        return subGraphIds.toList()
    }

    fun extractSubGraphRefs(rawJson: String): List<String> {
        val root = runCatching { JsonParser.parseString(rawJson) }.getOrNull() ?: return emptyList()
        val refs = linkedSetOf<String>()
        root.visit { node ->
            if (!node.isStateTreeSubGraphNode()) return@visit
            STATE_TREE_SUBGRAPH_REF_INPUTS.forEach { inputName ->
                node.stringInputFrom(inputName)?.let(refs::add)
            }
        }
        return refs.toList()
    }

    fun extractSubGraphLinks(rawJson: String): List<SubGraphLink> {
        val root = runCatching { JsonParser.parseString(rawJson) }.getOrNull() ?: return emptyList()
        // A plain list with no dedup, so two nodes with the same id give two links.
        val links = mutableListOf<SubGraphLink>()
        root.visit { node ->
            if (!node.isStateTreeSubGraphNode()) return@visit
            // Takes the first non-blank id in the order sub_state_id, subgraph_id, sub_graph_id,
            // e.g. a whitespace-only sub_state_id with subgraph_id "s1" gives "s1".
            val subGraphId = (LOCAL_SUB_STATE_ID_INPUTS.asSequence() + STATE_TREE_SUBGRAPH_ID_INPUTS.asSequence())
                .mapNotNull { node.stringInputFrom(it) }
                .firstOrNull()
                .orEmpty()
            // Nodes without any id are skipped, whereas a missing ref or display name just becomes
            // an empty string.
            if (subGraphId.isBlank()) return@visit
            val ref = STATE_TREE_SUBGRAPH_REF_INPUTS.asSequence()
                .mapNotNull { node.stringInputFrom(it) }
                .firstOrNull()
                .orEmpty()
            val displayName = node.stringInputFrom("display_name").orEmpty()
            links += SubGraphLink(subGraphId, ref, displayName)
        }
        return links
    }

    private fun JsonObject.isSendEventNode(): Boolean {
        val type = stringMember("type")
        val defId = stringMember("defId")
        // Either field can identify the node, and a namespaced value such as
        // "core:send_state_tree_event" also matches.
        return type.isSendEventId() || defId.isSendEventId()
    }

    private fun JsonObject.isGotoStateNode(): Boolean {
        val type = stringMember("type")
        val defId = stringMember("defId")
        return type.isGotoStateId() || defId.isGotoStateId()
    }

    private fun JsonObject.isStateTreeSubGraphNode(): Boolean {
        val type = stringMember("type")
        val defId = stringMember("defId")
        return type.isStateTreeSubGraphId() || defId.isStateTreeSubGraphId()
    }

    private fun JsonObject.eventNameFrom(): String? {
        return stringInputFrom(EVENT_NAME)
    }

    /**
     * Sources are tried in priority order, first inputs.<name>.value, then inputValues.<name>,
     * then <name> on the node itself, and the first trimmed non-blank string wins.
     */
    private fun JsonObject.stringInputFrom(inputName: String): String? {
        valueObjectInput("inputs", inputName)?.let { return it }
        primitiveInput("inputValues", inputName)?.let { return it }
        stringMember(inputName)?.trim()?.takeIf(String::isNotBlank)?.let { return it }
        return null
    }

    private fun JsonObject.valueObjectInput(containerName: String, inputName: String): String? {
        val container = (get(containerName) as? JsonObject) ?: return null
        val input = container[inputName] as? JsonObject ?: return null
        return input.stringMember("value")
            ?.trim()
            ?.takeIf(String::isNotBlank)
    }

    private fun JsonObject.primitiveInput(containerName: String, inputName: String): String? {
        val container = (get(containerName) as? JsonObject) ?: return null
        return container.stringMember(inputName)
            ?.trim()
            ?.takeIf(String::isNotBlank)
    }

    /**
     * Pre-order walk: the callback sees an object before its children, so node objects nested
     * inside a matching node are visited too and can add results.
     */
    private fun JsonElement.visit(onObject: (JsonObject) -> Unit) {
        when {
            isJsonObject -> {
                val obj = asJsonObject
                onObject(obj)
                obj.entrySet().forEach { (_, child) -> child.visit(onObject) }
            }
            isJsonArray -> asJsonArray.forEach { child -> child.visit(onObject) }
            else -> Unit
        }
    }

    private fun JsonObject.stringMember(key: String): String? {
        val element = get(key) ?: return null
        // Numbers, booleans, JSON null and nested values count as absent, so a numeric id such as
        // 5 is ignored.
        if (!element.isJsonPrimitive || !element.asJsonPrimitive.isString) return null
        return element.asString
    }

    private fun String?.isSendEventId(): Boolean {
        val id = this ?: return false
        // Matches the bare id or any value ending in a colon plus the id; "xsend_state_tree_event"
        // without the colon does not match.
        return id == SEND_EVENT_NODE || id.endsWith(":$SEND_EVENT_NODE")
    }

    private fun String?.isGotoStateId(): Boolean {
        val id = this ?: return false
        return id == GOTO_STATE_NODE || id.endsWith(":$GOTO_STATE_NODE")
    }

    private fun String?.isStateTreeSubGraphId(): Boolean {
        val id = this ?: return false
        // Three spellings are accepted, each either bare or after a colon-separated prefix.
        return id == "state_tree_subgraph" || id.endsWith(":state_tree_subgraph") ||
            id == "state_tree_sub_graph" || id.endsWith(":state_tree_sub_graph") ||
            id == "state_tree_sub_state" || id.endsWith(":state_tree_sub_state")
    }
}
