/*
 * Builds a pretty-printed JSON node graph for an action entry: format markers, a metadata object,
 * an execution array of linked nodes, and a ui section with positions and connections. create
 * chooses either a two-node shape (entry to exit) or a three-node shape (entry to flow node to
 * exit), then assembles it from the private builders. Execution links and ui connections describe
 * the same edges, so they must be kept in step.
 */
package cn.velvatec.action.authoring

import cn.velvatec.action.notifications.registry.ActionEntryKind

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject

object ActionEntryGraphTemplateFactory {
    /**
     * Indentation from setPrettyPrinting means create returns multi-line JSON rather than a
     * compact string.
     */
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * writeOwnership receives the metadata object after title and entry_kind are set, so it can
     * add fields there and would replace either key if it reused that name.
     */
    fun create(
        displayName: String,
        entryKind: ActionEntryKind = ActionEntryKind.WINDOW,
        flowGraphNodeType: String? = null,
        writeOwnership: (JsonObject) -> Unit,
    ): String {
        val entryNodeType = ActionEntryGraphSchema.nodeType(entryKind)
        val exitNodeType = "dbe_npc:blueprint_exit"
        val entryNodeId = "notify_entry"
        val exitNodeId = "blueprint_exit"
        val flowNodeId = "window_logic"
        // A null, empty or whitespace-only flowGraphNodeType gives the two-node graph; any other
        // value inserts a flow node between entry and exit.
        val hasFlowNode = !flowGraphNodeType.isNullOrBlank()
        val root = JsonObject()
        root.addProperty("format_version", 5)
        root.addProperty("_version", 0)
        root.add("metadata", JsonObject().apply {
            addProperty("title", displayName.ifBlank { "通知" })
            addProperty("entry_kind", entryKind.serializedName)
            writeOwnership(this)
        })
        root.add("execution", JsonArray().apply {
            // The entry node is first in execution; its outputs point at the flow node or straight
            // at the exit.
            add(if (hasFlowNode) {
                flowEventNode(entryNodeId, entryNodeType, flowNodeId)
            } else {
                eventNode(entryNodeId, entryNodeType, exitNodeId)
            })
            if (hasFlowNode) {
                add(flowActionNode(flowNodeId, flowGraphNodeType!!, exitNodeId))
            }
            // The exit's exec input comes from the flow node's running socket in the three-node
            // case, otherwise from the entry's exec socket.
            add(actionNode(exitNodeId, exitNodeType, if (hasFlowNode) flowNodeId else entryNodeId, if (hasFlowNode) "running" else "exec"))
        })
        root.add("ui", JsonObject().apply {
            add("nodes", JsonArray().apply {
                add(uiNode(entryNodeId, entryNodeType, 80, 100))
                if (hasFlowNode) {
                    add(uiNode(flowNodeId, flowGraphNodeType!!, 260, 100))
                }
                // With a flow node the x positions are 80, 260 and 540; without one the exit sits
                // at 380. Every node uses y 100.
                add(uiNode(exitNodeId, exitNodeType, if (hasFlowNode) 540 else 380, 100))
            })
            add("connections", JsonArray().apply {
                if (hasFlowNode) {
                    // All three entry sockets feed the flow node's single exec input, matching the
                    // outputs that flowEventNode writes.
                    listOf("exec", "update", "exit").forEach { socket ->
                        add(connection(entryNodeId, socket, flowNodeId, "exec"))
                    }
                    add(connection(entryNodeId, "entity", flowNodeId, "entity"))
                    add(connection(flowNodeId, "running", exitNodeId, "exec"))
                } else {
                    add(connection(entryNodeId, "exec", exitNodeId, "exec"))
                }
            })
        })
        return gson.toJson(root)
    }

    /**
     * Entry node for the two-node graph, with no inputs and a single exec output linked to next's
     * exec socket.
     */
    private fun eventNode(id: String, type: String, next: String): JsonObject = JsonObject().apply {
        addProperty("id", id)
        addProperty("type", type)
        add("inputs", JsonObject())
        add("outputs", JsonObject().apply {
            add("exec", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("nodeId", next)
                    addProperty("socket", "exec")
                })
            })
        })
    }

    /**
     * Entry node for the three-node graph: exec, update and exit each link to next's exec, and
     * entity links to next's entity.
     */
    private fun flowEventNode(id: String, type: String, next: String): JsonObject = JsonObject().apply {
        addProperty("id", id)
        addProperty("type", type)
        add("inputs", JsonObject())
        add("outputs", JsonObject().apply {
            listOf("exec", "update", "exit").forEach { socket ->
                add(socket, JsonArray().apply {
                    add(link(next, "exec"))
                })
            }
            add("entity", JsonArray().apply {
                add(link(next, "entity"))
            })
        })
    }

    /**
     * The inputs name notify_entry literally instead of taking it as a parameter, so they match
     * entryNodeId in create only while that value stays the same.
     */
    private fun flowActionNode(id: String, type: String, next: String): JsonObject = JsonObject().apply {
        addProperty("id", id)
        addProperty("type", type)
        add("inputs", JsonObject().apply {
            add("exec", inputLink("notify_entry", "exec"))
            add("entity", inputLink("notify_entry", "entity"))
        })
        add("outputs", JsonObject().apply {
            add("running", JsonArray().apply {
                add(link(next, "exec"))
            })
        })
    }

    /**
     * Terminal node, with one exec input from the given source socket and an empty outputs object.
     */
    private fun actionNode(id: String, type: String, sourceNode: String, sourceSocket: String): JsonObject = JsonObject().apply {
        addProperty("id", id)
        addProperty("type", type)
        add("inputs", JsonObject().apply {
            add("exec", inputLink(sourceNode, sourceSocket))
        })
        add("outputs", JsonObject())
    }

    /**
     * Input-side reference; unlike link, it also carries a type of link.
     */
    private fun inputLink(nodeId: String, socket: String): JsonObject = JsonObject().apply {
        addProperty("type", "link")
        addProperty("nodeId", nodeId)
        addProperty("socket", socket)
    }

    private fun link(nodeId: String, socket: String): JsonObject = JsonObject().apply {
        addProperty("nodeId", nodeId)
        addProperty("socket", socket)
    }

    /**
     * Edge record for the ui section, parallel to the links stored on the execution nodes.
     */
    private fun connection(fromNode: String, fromSocket: String, toNode: String, toSocket: String): JsonObject = JsonObject().apply {
        addProperty("fromNode", fromNode)
        addProperty("fromSocket", fromSocket)
        addProperty("toNode", toNode)
        addProperty("toSocket", toSocket)
    }

    /**
     * defId holds the node type, and inputValues starts empty.
     */
    private fun uiNode(id: String, type: String, x: Int, y: Int): JsonObject = JsonObject().apply {
        addProperty("id", id)
        addProperty("defId", type)
        addProperty("x", x)
        addProperty("y", y)
        add("inputValues", JsonObject())
    }
}
