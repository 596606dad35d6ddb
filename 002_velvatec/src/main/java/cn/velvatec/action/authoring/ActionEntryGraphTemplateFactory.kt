/*
 * Builds a pretty-printed JSON node graph for an action entry: an entry event node, an optional
 * flow node, an exit node and, for three window types, a collision event node. create first
 * chooses the flow node type and the collision routes. It then writes each link twice: once as
 * node inputs and outputs in the execution array, and once as ui connections with fixed canvas
 * positions. Both sections must be changed together.
 */
package cn.velvatec.action.authoring

import cn.velvatec.action.notifications.registry.ActionEntryKind
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject

object ActionEntryGraphTemplateFactory {

    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * Returns the graph as a JSON string. writeOwnership runs with the metadata object as
     * receiver, after title and entry_kind are written, so a caller can add fields there or
     * overwrite those two.
     */
    fun create(
        displayName: String,
        entryKind: ActionEntryKind = ActionEntryKind.WINDOW,
        flowGraphNodeType: String? = null,
        windowTypeId: String? = null,
        writeOwnership: JsonObject.() -> Unit,
    ): String {
        val entryType = ActionEntryGraphSchema.nodeType(entryKind)
        val exitType = "dbe_npc:blueprint_exit"
        val flowNodeId = "window_logic"
        // An explicit flowGraphNodeType wins, even a blank one. Otherwise only a WINDOW entry with
        // windowTypeId dbe:attack_window gets the attack hitbox check, and every other case gets
        // no flow node.
        val flowType = flowGraphNodeType ?: if (entryKind == ActionEntryKind.WINDOW && windowTypeId == "dbe:attack_window") {
            "dbe_npc:attack_hitbox_check"
        } else {
            null
        }
        // A blank type is treated like null, so the flow node, its links and its ui node are all
        // left out.
        val hasFlowNode = !flowType.isNullOrBlank()
        // Collision routes keep the listed socket order. Example: a WINDOW for dbe:defense_window
        // with a flow type routes attack_attack to window_logic and the other three sockets to
        // blueprint_exit. The same window without a flow type sends all four to blueprint_exit.
        val collisionRoutes = if (entryKind == ActionEntryKind.WINDOW &&
            windowTypeId in setOf("dbe:attack_window", "dbe:defense_window", "dbe:collision_window")
        ) {
            listOf("attack_body", "attack_attack", "attack_defense", "collision_collision")
                .associateWith { socket ->
                    if (socket == "attack_attack" && windowTypeId == "dbe:defense_window" && hasFlowNode) {
                        flowNodeId
                    } else {
                        "blueprint_exit"
                    }
                }
        } else {
            emptyMap()
        }
        val root = JsonObject().apply {
            addProperty("format_version", 5)
            addProperty("_version", 0)
            add("metadata", JsonObject().apply {
                // A blank display name falls back to the fixed default title.
                addProperty("title", displayName.ifBlank { "通知" })
                addProperty("entry_kind", entryKind.serializedName)
                writeOwnership()
            })
            add("execution", JsonArray().apply {
                add(
                    if (hasFlowNode) {
                        flowEventNode("notify_entry", entryType, flowNodeId)
                    } else {
                        eventNode("notify_entry", entryType, "blueprint_exit")
                    }
                )
                // The flow node sits between entry and exit, so it is only added when hasFlowNode
                // is true. flowType cannot be null here, because hasFlowNode implies it is set.
                if (hasFlowNode) {
                    add(flowActionNode(flowNodeId, flowType!!, "blueprint_exit"))
                }
                // The exit node's single exec input mirrors whichever node feeds it: the flow
                // node's running output or the entry's exec output.
                add(actionNode(
                    id = "blueprint_exit",
                    type = exitType,
                    sourceNode = if (hasFlowNode) flowNodeId else "notify_entry",
                    sourceSocket = if (hasFlowNode) "running" else "exec",
                ))
                // The collision entry has no inputs. Each of its route sockets gets one exec link
                // to the target chosen above.
                if (collisionRoutes.isNotEmpty()) {
                    add(JsonObject().apply {
                        addProperty("id", "collision_entry")
                        addProperty("type", "dbe_npc:on_hitbox_collision")
                        add("inputs", JsonObject())
                        add("outputs", JsonObject().apply {
                            collisionRoutes.forEach { (socket, node) ->
                                add(socket, JsonArray().apply { add(link(node, "exec")) })
                            }
                        })
                    })
                }
            })
            add("ui", JsonObject().apply {
                add("nodes", JsonArray().apply {
                    add(uiNode("notify_entry", entryType, 80, 100))
                    if (hasFlowNode) add(uiNode(flowNodeId, flowType!!, 260, 100))
                    // The exit node shifts right from x 380 to 540 when the flow node occupies x
                    // 260.
                    add(uiNode("blueprint_exit", exitType, if (hasFlowNode) 540 else 380, 100))
                    if (collisionRoutes.isNotEmpty()) {
                        add(uiNode("collision_entry", "dbe_npc:on_hitbox_collision", 80, 320))
                    }
                })
                // These ui connections repeat the links written in execution; if one side changes
                // without the other, the two sections disagree.
                add("connections", JsonArray().apply {
                    collisionRoutes.forEach { (socket, targetNode) ->
                        add(connection("collision_entry", socket, targetNode, "exec"))
                    }
                    // With a flow node, all three entry outputs (exec, update and exit) feed the
                    // flow node's exec socket, and entity is passed along separately.
                    if (hasFlowNode) {
                        listOf("exec", "update", "exit").forEach { socket ->
                            add(connection("notify_entry", socket, flowNodeId, "exec"))
                        }
                        add(connection("notify_entry", "entity", flowNodeId, "entity"))
                        add(connection(flowNodeId, "running", "blueprint_exit", "exec"))
                    } else {
                        add(connection("notify_entry", "exec", "blueprint_exit", "exec"))
                    }
                })
            })
        }
        return gson.toJson(root)
    }

    private fun eventNode(id: String, type: String, next: String): JsonObject =
        JsonObject().apply {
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
     * Entry node with a flow node: exec, update and exit each link to next's exec, and entity
     * links to next's entity.
     */
    private fun flowEventNode(id: String, type: String, next: String): JsonObject =
        JsonObject().apply {
            addProperty("id", id)
            addProperty("type", type)
            add("inputs", JsonObject())
            add("outputs", JsonObject().apply {
                listOf("exec", "update", "exit").forEach { socket ->
                    add(socket, JsonArray().apply { add(link(next, "exec")) })
                }
                add("entity", JsonArray().apply { add(link(next, "entity")) })
            })
        }

    /**
     * Inputs are always wired to notify_entry regardless of id. The only output is running, linked
     * to next's exec.
     */
    private fun flowActionNode(id: String, type: String, next: String): JsonObject =
        JsonObject().apply {
            addProperty("id", id)
            addProperty("type", type)
            add("inputs", JsonObject().apply {
                add("exec", inputLink("notify_entry", "exec"))
                add("entity", inputLink("notify_entry", "entity"))
            })
            add("outputs", JsonObject().apply {
                add("running", JsonArray().apply { add(link(next, "exec")) })
            })
        }

    /**
     * Terminal node: one exec input from the given source and an empty outputs object.
     */
    private fun actionNode(
        id: String,
        type: String,
        sourceNode: String,
        sourceSocket: String,
    ): JsonObject =
        JsonObject().apply {
            addProperty("id", id)
            addProperty("type", type)
            add("inputs", JsonObject().apply {
                add("exec", inputLink(sourceNode, sourceSocket))
            })
            add("outputs", JsonObject())
        }

    /**
     * Input-side link form; it differs from link only by the extra type field.
     */
    private fun inputLink(nodeId: String, socket: String): JsonObject =
        JsonObject().apply {
            addProperty("type", "link")
            addProperty("nodeId", nodeId)
            addProperty("socket", socket)
        }

    private fun link(nodeId: String, socket: String): JsonObject =
        JsonObject().apply {
            addProperty("nodeId", nodeId)
            addProperty("socket", socket)
        }

    private fun connection(
        fromNode: String,
        fromSocket: String,
        toNode: String,
        toSocket: String,
    ): JsonObject =
        JsonObject().apply {
            addProperty("fromNode", fromNode)
            addProperty("fromSocket", fromSocket)
            addProperty("toNode", toNode)
            addProperty("toSocket", toSocket)
        }

    private fun uiNode(id: String, type: String, x: Int, y: Int): JsonObject =
        JsonObject().apply {
            addProperty("id", id)
            addProperty("defId", type)
            addProperty("x", x)
            addProperty("y", y)
            add("inputValues", JsonObject())
        }
}
