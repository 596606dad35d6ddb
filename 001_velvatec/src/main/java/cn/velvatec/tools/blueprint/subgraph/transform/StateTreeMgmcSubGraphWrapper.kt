package cn.velvatec.tools.blueprint.subgraph.transform

import cn.velvatec.state_tree.authoring.StateTreeBlueprintEventExtractor
import cn.velvatec.tools.blueprint.subgraph.core.BlueprintSubGraphOwnerType
import cn.velvatec.tools.blueprint.subgraph.validation.BlueprintSubGraphReferenceRules
import cn.velvatec.tools.storage.state_tree.StateTreeGeneratedBlueprintStore
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import net.minecraft.resources.ResourceLocation

/**
 * Turns selected nodes of a state tree blueprint into a sub graph: the nodes move into a new child
 * blueprint between a sub graph entry and exit, and one sub graph node takes their place in the
 * parent, carrying the exec links that entered and left the selection.
 */
object StateTreeMgmcSubGraphWrapper {
    private val gson = GsonBuilder().setPrettyPrinting().create()
    private const val EXEC = "exec"
    private const val SUBGRAPH_NODE = "dbe_npc:state_tree_subgraph"
    private const val ENTRY_NODE = "dbe_npc:on_state_tree_subgraph"
    private const val EXIT_NODE = "dbe_npc:state_tree_subgraph_exit"

    data class WrapResult(
        val ok: Boolean,
        val message: String,
        val parentJson: String = "",
        val subGraphRef: String = "",
        val subGraphJson: String = "",
    )

    private data class Link(val fromNode: String, val fromSocket: String, val toNode: String, val toSocket: String)

    @JvmStatic
    fun wrapSelection(
        parentJson: String,
        selectedIds: Set<String>,
        treeId: String,
        ownerKind: String,
        ownerId: String,
        ownerDisplayName: String,
    ): WrapResult {
        val root = runCatching { JsonParser.parseString(parentJson) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
            ?: return WrapResult(false, "无法读取当前蓝图")
        val execution = root.getAsJsonArray("execution") ?: JsonArray()
        val ui = root.getAsJsonObject("ui") ?: JsonObject()
        val uiNodes = ui.getAsJsonArray("nodes") ?: JsonArray()
        val links = (ui.getAsJsonArray("connections") ?: JsonArray()).map { it.asJsonObject }.map {
            Link(it.str("fromNode"), it.str("fromSocket"), it.str("toNode"), it.str("toSocket"))
        }
        val executionIds = execution.map { it.asJsonObject.str("id") }
        val selected = selectedIds.map(String::trim).filter { it in executionIds }.toSet()
        if (selected.isEmpty() || selected.size != selectedIds.size) return WrapResult(false, "请选择要放入子图的节点")
        val incoming = links.filter { it.toNode in selected && it.fromNode !in selected }
        val outgoing = links.filter { it.fromNode in selected && it.toNode !in selected }
        if ((incoming + outgoing).any { it.toSocket != EXEC }) return WrapResult(false, "所选节点的数据连线不能跨出子图")
        val entryTargets = incoming.map { it.toNode }.distinct()
        if (entryTargets.size > 1) return WrapResult(false, "子图只能有一个执行入口")
        val entryTarget = entryTargets.singleOrNull()
            ?: executionIds.filter { it in selected }.let { ids ->
                ids.firstOrNull { id -> links.none { it.toNode == id && it.fromNode in selected && it.toSocket == EXEC } } ?: ids.first()
            }

        val tree = ResourceLocation.tryParse(treeId.trim())
        val existingIds = StateTreeBlueprintEventExtractor.extractSubGraphIds(parentJson).toSet()
        val subGraphId = generateSequence(1) { it + 1 }.map { if (it == 1) "subgraph" else "subgraph_$it" }.first { it !in existingIds }
        if (tree == null || !BlueprintSubGraphReferenceRules.hasSafeOwnerAndId(ownerId, subGraphId)) {
            return WrapResult(false, "无法确定当前子图归属状态")
        }
        val ownerType = BlueprintSubGraphOwnerType(ownerKind.trim().lowercase().ifBlank { "state" })
        val ref = StateTreeGeneratedBlueprintStore.generatedSubGraphRef(tree, ownerType, ownerId.trim(), subGraphId).toString()

        val usedIds = (executionIds + selected).toMutableSet()
        fun freshId(base: String): String = generateSequence(1) { it + 1 }.map { if (it == 1) base else "${base}_$it" }
            .first { it !in usedIds }.also { usedIds += it }
        val callId = freshId("subgraph_call")
        val entryId = freshId("subgraph_entry")
        val exitId = freshId("subgraph_exit")

        val selectedUi = uiNodes.map { it.asJsonObject }.filter { it.str("id") in selected }
        val xs = selectedUi.map { it.num("x") }.ifEmpty { listOf(0.0) }
        val ys = selectedUi.map { it.num("y") }.ifEmpty { listOf(0.0) }
        val callInputs = linkedMapOf("subgraph_id" to subGraphId, "subgraph_ref" to ref, "display_name" to subGraphId)

        // Parent: the selection goes, the call node takes its links.
        val parentExecution = JsonArray()
        execution.map { it.asJsonObject }.filter { it.str("id") !in selected }.forEach { node ->
            parentExecution.add(node.deepCopy().also { copy -> retargetAll(copy) { id -> if (id in selected) callId else null } })
        }
        parentExecution.add(JsonObject().apply {
            addProperty("id", callId)
            addProperty("type", SUBGRAPH_NODE)
            add("inputs", JsonObject().apply {
                callInputs.forEach { (key, value) -> add(key, JsonObject().apply { addProperty("type", "value"); addProperty("value", value) }) }
            })
            add("outputs", JsonObject().apply {
                add(EXEC, JsonArray().apply { outgoing.forEach { add(endpoint(it.toNode, it.toSocket)) } })
            })
        })
        val parentUiNodes = JsonArray()
        uiNodes.map { it.asJsonObject }.filter { it.str("id") !in selected }.forEach { parentUiNodes.add(it.deepCopy()) }
        parentUiNodes.add(uiNode(callId, SUBGRAPH_NODE, xs.average(), ys.average(), callInputs))
        val parentLinks = links.filter { it.fromNode !in selected && it.toNode !in selected } +
            incoming.map { it.copy(toNode = callId, toSocket = EXEC) }.distinct() +
            outgoing.map { it.copy(fromNode = callId, fromSocket = EXEC) }.distinct()
        val parent = root.deepCopy().apply {
            add("execution", parentExecution)
            add("ui", ui.deepCopy().apply { add("nodes", parentUiNodes); add("connections", connections(parentLinks)) })
        }

        // Child: the selection between an entry and an exit.
        val childExecution = JsonArray()
        childExecution.add(JsonObject().apply {
            addProperty("id", entryId)
            addProperty("type", ENTRY_NODE)
            add("outputs", JsonObject().apply { add(EXEC, JsonArray().apply { add(endpoint(entryTarget, EXEC)) }) })
        })
        execution.map { it.asJsonObject }.filter { it.str("id") in selected }.forEach { node ->
            childExecution.add(node.deepCopy().also { copy ->
                retarget(copy, outputs = { id -> if (id in selected) null else exitId }, inputs = { id -> if (id in selected) null else entryId })
            })
        }
        childExecution.add(JsonObject().apply {
            addProperty("id", exitId)
            addProperty("type", EXIT_NODE)
            add("inputs", JsonObject())
            add("outputs", JsonObject().apply { add(EXEC, JsonArray()) })
        })
        val childUiNodes = JsonArray()
        childUiNodes.add(uiNode(entryId, ENTRY_NODE, xs.min() - 280.0, ys.min(), emptyMap()))
        selectedUi.forEach { childUiNodes.add(it.deepCopy()) }
        childUiNodes.add(uiNode(exitId, EXIT_NODE, xs.max() + 280.0, ys.min(), emptyMap()))
        val childLinks = listOf(Link(entryId, EXEC, entryTarget, EXEC)) +
            links.filter { it.fromNode in selected && it.toNode in selected } +
            outgoing.map { it.copy(toNode = exitId, toSocket = EXEC) }.distinct()
        val child = JsonObject().apply {
            add("format_version", root.get("format_version") ?: JsonPrimitive(5))
            addProperty("_version", 0)
            add("metadata", JsonObject().apply {
                addProperty("title", subGraphId)
                addProperty("state_tree_ref", ref)
                addProperty("state_tree_subgraph_owner_kind", ownerKind.trim().uppercase().ifBlank { "STATE" })
                addProperty("state_tree_subgraph_owner", ownerId.trim())
                addProperty("state_tree_subgraph_id", subGraphId)
            })
            add("execution", childExecution)
            add("ui", JsonObject().apply { add("nodes", childUiNodes); add("connections", connections(childLinks)) })
        }
        return WrapResult(
            ok = true,
            message = "已在「${ownerDisplayName.ifBlank { ownerId }}」中创建子图 $subGraphId",
            parentJson = gson.toJson(parent),
            subGraphRef = ref,
            subGraphJson = gson.toJson(child),
        )
    }

    /**
     * Points the exec links of an execution node elsewhere: output targets through [outputs], input
     * links through [inputs]; a null from either leaves the link as it is.
     */
    private fun retarget(node: JsonObject, inputs: (String) -> String?, outputs: (String) -> String?) {
        node.getAsJsonObject("outputs")?.entrySet()?.forEach { (_, targets) ->
            if (targets.isJsonArray) targets.asJsonArray.forEach { target ->
                val link = target.asJsonObject
                outputs(link.str("nodeId"))?.let { link.addProperty("nodeId", it); link.addProperty("socket", EXEC) }
            }
        }
        node.getAsJsonObject("inputs")?.entrySet()?.forEach { (_, input) ->
            val link = input.takeIf { it.isJsonObject }?.asJsonObject?.takeIf { it.str("type") == "link" } ?: return@forEach
            inputs(link.str("nodeId"))?.let { link.addProperty("nodeId", it); link.addProperty("socket", EXEC) }
        }
    }

    private fun retargetAll(node: JsonObject, target: (String) -> String?) = retarget(node, target, target)

    private fun endpoint(nodeId: String, socket: String) = JsonObject().apply {
        addProperty("nodeId", nodeId)
        addProperty("socket", socket)
    }

    private fun uiNode(id: String, defId: String, x: Double, y: Double, inputValues: Map<String, String>) = JsonObject().apply {
        addProperty("id", id)
        addProperty("defId", defId)
        addProperty("x", x)
        addProperty("y", y)
        add("inputValues", JsonObject().apply { inputValues.forEach { (key, value) -> addProperty(key, value) } })
    }

    private fun connections(links: List<Link>) = JsonArray().apply {
        links.forEach { link ->
            add(JsonObject().apply {
                addProperty("fromNode", link.fromNode)
                addProperty("fromSocket", link.fromSocket)
                addProperty("toNode", link.toNode)
                addProperty("toSocket", link.toSocket)
            })
        }
    }

    private fun JsonObject.str(key: String): String = get(key)?.takeIf(JsonElement::isJsonPrimitive)?.asString?.trim().orEmpty()

    private fun JsonObject.num(key: String): Double = get(key)?.takeIf(JsonElement::isJsonPrimitive)?.asDouble ?: 0.0
}
