package cn.velvatec.tools.blueprint.client.state_tree.bridge

import cn.velvatec.state_tree.event.StateTreeEventMemberCatalog
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode
import ltd.opens.mg.mc.core.blueprint.NodeDefinition
import java.util.WeakHashMap

/**
 * Shows the member ports of a state tree blueprint's event on its event entry nodes while the
 * blueprint is open. The ports are the session's "state_tree_event_member_ports"; they exist only in
 * the editor, so they are taken off before the blueprint is serialized and put back afterwards.
 */
object StateTreeMgmcEventEntryPorts {
    private val ENTRY_NODE_TYPES = listOf("on_state_tree_event", "on_state_tree_subgraph")

    /** The ports added to each open blueprint's nodes. */
    private val addedPorts = WeakHashMap<BlueprintState, MutableList<GuiNode.NodePort>>()

    /** Adds the event ports to entry nodes still without them, such as nodes placed since the last check. */
    @JvmStatic
    fun remember(blueprintName: String, state: BlueprintState) {
        apply(blueprintName, state)
    }

    /** Adds the event ports again, after a load replaced the nodes or a save took them off. */
    @JvmStatic
    fun reapply(blueprintName: String, state: BlueprintState) {
        addedPorts.remove(state)
        remember(blueprintName, state)
    }

    /** Takes the added ports off their nodes; true when there were any. */
    @JvmStatic
    fun restore(state: BlueprintState): Boolean {
        val ports = addedPorts.remove(state) ?: return false
        ports.forEach { port -> port.owner.outputs.remove(port) }
        return ports.isNotEmpty()
    }

    @JvmStatic
    fun forget(state: BlueprintState) {
        addedPorts.remove(state)
    }

    private fun apply(blueprintName: String, state: BlueprintState) {
        val portIds = StateTreeSubGraphEditorSession.stateTreeSession(blueprintName)?.metadata
            ?.get("state_tree_event_member_ports").orEmpty()
            .lines().map(String::trim).filter(String::isNotBlank).distinct()
        if (portIds.isEmpty()) return
        state.nodes.filter { node -> node != null && isEntryNode(node.typeId) }.forEach { node ->
            portIds.filter { id -> node.outputs.none { it.id == id } }.forEach { id ->
                val port = GuiNode.NodePort(node, portDefinition(id), false)
                node.outputs.add(port)
                addedPorts.getOrPut(state) { mutableListOf() }.add(port)
            }
        }
    }

    private fun isEntryNode(typeId: String?): Boolean =
        typeId != null && ENTRY_NODE_TYPES.any { typeId == it || typeId.endsWith(":$it") }

    /** An output port for an event member, named by its translation key and coloured by its value type. */
    private fun portDefinition(portId: String): NodeDefinition.PortDefinition {
        val member = StateTreeEventMemberCatalog.member(portId)
        val (type, color) = when (member?.valueType) {
            StateTreeEventMemberCatalog.ValueType.ENTITY -> NodeDefinition.PortType.ENTITY to -11141121
            StateTreeEventMemberCatalog.ValueType.STRING -> NodeDefinition.PortType.STRING to -13312
            StateTreeEventMemberCatalog.ValueType.NUMBER -> NodeDefinition.PortType.FLOAT to -11141291
            StateTreeEventMemberCatalog.ValueType.BOOLEAN -> NodeDefinition.PortType.BOOLEAN to -7208703
            else -> NodeDefinition.PortType.ANY to -5592406
        }
        return NodeDefinition.PortDefinition(portId, member?.translationKey ?: portId, type, color, false, null)
    }
}
