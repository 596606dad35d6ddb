package cn.velvatec.tools.blueprint.client.state_tree.bridge

import cn.velvatec.state_tree.event.StateTreeEventMemberCatalog
import cn.velvatec.tools.blueprint.client.MgmcBlueprintEditorSession
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode
import java.util.IdentityHashMap
import java.util.WeakHashMap

/**
 * The state tree event entry node carries every managed event port; in an editor opened for one
 * event it shows only the ports that event fills. Hidden ports are kept per editor state so they
 * can be put back before the blueprint is saved and hidden again afterwards.
 */
object StateTreeMgmcEventEntryPorts {
    private const val EVENT_ENTRY_NODE = "dbe_npc:on_state_tree_event"
    private const val EVENT_NAME_METADATA = "state_tree_event_name"

    /** Per editor state: each event entry node with its full output list before hiding. */
    private val originalOutputs = WeakHashMap<BlueprintState, IdentityHashMap<GuiNode, List<GuiNode.NodePort>>>()

    /** Hides the ports of event entry nodes not yet handled, e.g. ones placed since the last call. */
    @JvmStatic
    fun remember(blueprintName: String, state: BlueprintState) = reapply(blueprintName, state)

    /**
     * Hides, on every event entry node, the managed ports the session's event does not fill. A
     * port that a link still uses stays, so no link loses its end.
     */
    @JvmStatic
    fun reapply(blueprintName: String, state: BlueprintState) {
        val eventName = MgmcBlueprintEditorSession.get(blueprintName)?.metadata?.get(EVENT_NAME_METADATA)
        val visible = StateTreeEventMemberCatalog.visiblePortsForEvent(eventName).toSet()
        val managed = StateTreeEventMemberCatalog.managedEventEntryPorts().toSet()
        // Saved lists are keyed by node identity, and a node already saved is skipped below, so
        // each node is hidden once until restore or forget drops its entry.
        val saved = originalOutputs.getOrPut(state) { IdentityHashMap() }
        state.nodes.filter { it.typeId == EVENT_ENTRY_NODE && it !in saved }.forEach { node ->
            saved[node] = node.outputs.toList()
            // These are the ports that a connection of this node starts from. They stay even when
            // the event does not fill them.
            val linked = state.connections.filter { it.from === node }.map { it.fromPort }.toSet()
            // A size change is marked only when a port was actually removed.
            if (node.outputs.removeIf { it.id in managed && it.id !in visible && it.id !in linked }) {
                node.markSizeDirty()
            }
        }
    }

    /** Puts every hidden port back; true when this state had ports hidden. */
    @JvmStatic
    fun restore(state: BlueprintState): Boolean {
        // Removing the entry means a later reapply saves every node afresh and hides its ports
        // again.
        val saved = originalOutputs.remove(state) ?: return false
        saved.forEach { (node, outputs) ->
            node.outputs.clear()
            node.outputs.addAll(outputs)
            node.markSizeDirty()
        }
        return saved.isNotEmpty()
    }

    @JvmStatic
    fun forget(state: BlueprintState) {
        // The saved lists are dropped without putting any port back.
        originalOutputs.remove(state)
    }
}
