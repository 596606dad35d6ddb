/*
 * Builds starter blueprint documents as pretty-printed JSON strings: create makes one for a
 * state-tree state or transition, and createSubGraph makes one for a subgraph. Each document holds
 * metadata plus the same two-node chain described twice. Under execution, the chain is a list of
 * nodes whose exec outputs name the next node id; under ui, it is a set of positioned nodes plus a
 * connection. The private helpers build those pieces, so the ids passed to eventNode's next,
 * uiNode and connection must agree for the two views to match.
 */
package cn.velvatec.state_tree.authoring

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * 新建蓝图时使用的最小模板：包含一条执行链。
 */
object StateTreeBlueprintTemplateFactory {
    /**
     * Pretty printing only changes whitespace in the returned string; both public methods share
     * this one instance.
     */
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    /**
     * Used as both the type suffix and the id of create's closing node, so each event node's next
     * link points at this id.
     */
    private const val BLUEPRINT_EXIT_NODE = "blueprint_exit"
    private const val SUBGRAPH_ENTRY_NODE = "on_state_tree_subgraph"
    private const val SUBGRAPH_EXIT_NODE = "state_tree_subgraph_exit"

    /**
     * Emits at most one chain, chosen from elementKind and binding.phases; a STATE whose phases
     * hold neither ON_ENTRY nor CONDITION gets empty execution, nodes and connections.
     * emptyStateTemplate is not read.
     */
    fun create(
        binding: StateTreeBlueprintBinding,
        elementKind: StateTreeEditorElementKind,
        elementId: String,
        emptyStateTemplate: Boolean = false
    ): String {
        val root = JsonObject().apply {
            addProperty("format_version", 5)
            addProperty("_version", 0)
            add("metadata", JsonObject().apply {
                addProperty("title", binding.displayName.ifBlank { "蓝图" })
                addProperty("state_tree_ref", binding.ref)
                addProperty("state_tree_element", elementId)
                addProperty("state_tree_element_kind", elementKind.name)
            })
        }
        val execution = JsonArray()
        val uiNodes = JsonArray()
        val uiConnections = JsonArray()
        // ON_ENTRY only counts for a STATE; a STATE with CONDITION but no ON_ENTRY falls through
        // to the condition chain.
        if (elementKind == StateTreeEditorElementKind.STATE && binding.phases.contains(StateTreeBlueprintPhase.ON_ENTRY)) {
            execution.add(eventNode("state_entry", "dbe_npc:on_state_tree_script", BLUEPRINT_EXIT_NODE))
            execution.add(actionNode(BLUEPRINT_EXIT_NODE, "dbe_npc:$BLUEPRINT_EXIT_NODE", null, emptyMap()))
            uiNodes.add(uiNode("state_entry", "dbe_npc:on_state_tree_script", 80, 80))
            uiNodes.add(uiNode(BLUEPRINT_EXIT_NODE, "dbe_npc:$BLUEPRINT_EXIT_NODE", 360, 80))
            uiConnections.add(connection("state_entry", "exec", BLUEPRINT_EXIT_NODE, "exec"))
        } else if (binding.phases.contains(StateTreeBlueprintPhase.CONDITION)) {
            execution.add(eventNode("condition_event", "dbe_npc:on_state_tree_condition", BLUEPRINT_EXIT_NODE))
            execution.add(actionNode(BLUEPRINT_EXIT_NODE, "dbe_npc:$BLUEPRINT_EXIT_NODE", null, emptyMap()))
            uiNodes.add(uiNode("condition_event", "dbe_npc:on_state_tree_condition", 80, 80))
            uiNodes.add(uiNode(BLUEPRINT_EXIT_NODE, "dbe_npc:$BLUEPRINT_EXIT_NODE", 360, 80))
            uiConnections.add(connection("condition_event", "exec", BLUEPRINT_EXIT_NODE, "exec"))
        }
        // Runs only for a TRANSITION whose phases are non-empty and contain no CONDITION, so it
        // never adds a chain alongside the branches above; a TRANSITION whose only phase is
        // ON_ENTRY gets script_event at y 80.
        if (elementKind != StateTreeEditorElementKind.STATE && !binding.phases.contains(StateTreeBlueprintPhase.CONDITION) && binding.phases.any { it != StateTreeBlueprintPhase.CONDITION }) {
            val y = if (uiNodes.size() == 0) 80 else 220
            execution.add(eventNode("script_event", "dbe_npc:on_state_tree_script", BLUEPRINT_EXIT_NODE))
            execution.add(actionNode(BLUEPRINT_EXIT_NODE, "dbe_npc:$BLUEPRINT_EXIT_NODE", null, emptyMap()))
            // The event and exit nodes share row y, with the exit placed 280 to the right of the
            // event.
            uiNodes.add(uiNode("script_event", "dbe_npc:on_state_tree_script", 80, y))
            uiNodes.add(uiNode(BLUEPRINT_EXIT_NODE, "dbe_npc:$BLUEPRINT_EXIT_NODE", 360, y))
            uiConnections.add(connection("script_event", "exec", BLUEPRINT_EXIT_NODE, "exec"))
        }
        root.add("execution", execution)
        root.add("ui", JsonObject().apply {
            add("nodes", uiNodes)
            add("connections", uiConnections)
        })
        // Keys appear in insertion order: format_version, _version, metadata, execution, ui.
        return gson.toJson(root)
    }

    /**
     * Always emits the same subgraph_entry to subgraph_exit chain, and only the metadata varies; a
     * blank subGraphId gets the fallback title but is still stored as the id.
     */
    fun createSubGraph(
        ref: String,
        ownerKind: StateTreeEditorElementKind,
        ownerId: String,
        subGraphId: String
    ): String {
        val root = JsonObject().apply {
            addProperty("format_version", 5)
            addProperty("_version", 0)
            add("metadata", JsonObject().apply {
                addProperty("title", subGraphId.ifBlank { "子图" })
                addProperty("state_tree_ref", ref)
                addProperty("state_tree_subgraph_owner_kind", ownerKind.name)
                addProperty("state_tree_subgraph_owner", ownerId)
                addProperty("state_tree_subgraph_id", subGraphId)
            })
        }
        val execution = JsonArray()
        val uiNodes = JsonArray()
        val uiConnections = JsonArray()
        // Unlike create, these node ids differ from their type suffixes, so the next link names
        // subgraph_exit rather than the exit constant.
        execution.add(eventNode("subgraph_entry", "dbe_npc:$SUBGRAPH_ENTRY_NODE", "subgraph_exit"))
        execution.add(actionNode("subgraph_exit", "dbe_npc:$SUBGRAPH_EXIT_NODE", null, emptyMap()))
        uiNodes.add(uiNode("subgraph_entry", "dbe_npc:$SUBGRAPH_ENTRY_NODE", 80, 80))
        uiNodes.add(uiNode("subgraph_exit", "dbe_npc:$SUBGRAPH_EXIT_NODE", 360, 80))
        uiConnections.add(connection("subgraph_entry", "exec", "subgraph_exit", "exec"))
        root.add("execution", execution)
        root.add("ui", JsonObject().apply {
            add("nodes", uiNodes)
            add("connections", uiConnections)
        })
        return gson.toJson(root)
    }

    /**
     * outputs.exec is an array holding one {nodeId, socket: exec} link when next is set; when next
     * is null the array is left empty, so a terminal node still has the key.
     */
    private fun eventNode(id: String, type: String, next: String?): JsonObject = JsonObject().apply {
        addProperty("id", id)
        addProperty("type", type)
        add("outputs", JsonObject().apply {
            add("exec", JsonArray().apply {
                if (next != null) add(JsonObject().apply {
                    addProperty("nodeId", next)
                    addProperty("socket", "exec")
                })
            })
        })
    }

    /**
     * Each inputs entry becomes a literal {type: value, value} object under its key; every caller
     * here passes no inputs and a null next, which yields an exit node with empty inputs and exec.
     */
    private fun actionNode(id: String, type: String, next: String?, inputs: Map<String, String>): JsonObject = JsonObject().apply {
        addProperty("id", id)
        addProperty("type", type)
        add("inputs", JsonObject().apply {
            inputs.forEach { (key, value) -> add(key, JsonObject().apply {
                addProperty("type", "value")
                addProperty("value", value)
            }) }
        })
        add("outputs", JsonObject().apply {
            add("exec", JsonArray().apply {
                if (next != null) add(JsonObject().apply {
                    addProperty("nodeId", next)
                    addProperty("socket", "exec")
                })
            })
        })
    }

    /**
     * The default inputValues is a new JsonObject on each call, so nodes never share one instance.
     */
    private fun uiNode(id: String, defId: String, x: Int, y: Int, inputValues: JsonObject = JsonObject()): JsonObject = JsonObject().apply {
        addProperty("id", id)
        addProperty("defId", defId)
        addProperty("x", x)
        addProperty("y", y)
        add("inputValues", inputValues)
    }

    /**
     * Mirrors an execution link for the editor view; every call here uses exec for both sockets.
     */
    private fun connection(fromNode: String, fromSocket: String, toNode: String, toSocket: String): JsonObject = JsonObject().apply {
        addProperty("fromNode", fromNode)
        addProperty("fromSocket", fromSocket)
        addProperty("toNode", toNode)
        addProperty("toSocket", toSocket)
    }
}
