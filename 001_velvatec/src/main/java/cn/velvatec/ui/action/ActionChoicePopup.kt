/*
 * Builds a searchable picker of action ids for the action port of a few blueprint node types,
 * using ActionChoiceCatalog as the source. Callers check shouldHandle first and then call open.
 * open loads the catalog, turns each entry into a choice and hands the list to
 * MgmcInputChoicePopup. Each choice also carries linkedValues from actionChoiceLinkedValues: the
 * entry's pack id plus empty strings for the node's section ports.
 */
package cn.velvatec.ui.action

import cn.velvatec.action.editor.blueprint.ActionChoiceCatalog
import cn.velvatec.ui.blueprint.mgmc.MgmcInputChoicePopup
import cn.velvatec.ui.blueprint.mgmc.mgmcChoiceText
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode

object ActionChoicePopup {
    const val SECTION_JUMP_NODE_TYPE = "sparkcore:action_section_jump"
    const val STATE_TREE_NODE_TYPE = "dbe_npc:play_action"
    const val SET_NEXT_SECTION_NODE_TYPE = "dbe_npc:set_action_next_section"
    const val GET_CURRENT_SECTION_NODE_TYPE = "dbe_npc:get_action_current_section"
    const val ACTION_PORT_ID = "actionId"
    const val LEGACY_ACTION_PORT_ID = "action_id"
    const val PACK_PORT_ID = "packId"
    const val LEGACY_PACK_PORT_ID = "pack_id"

    @JvmStatic
    fun shouldHandle(
        node: GuiNode?,
        port: GuiNode.NodePort?,
    ): Boolean {
        // Both the node type and the port id must match. A null node or port gives null, which is
        // in neither set, so the result is false.
        return node?.typeId in setOf(
            SECTION_JUMP_NODE_TYPE,
            STATE_TREE_NODE_TYPE,
            SET_NEXT_SECTION_NODE_TYPE,
            GET_CURRENT_SECTION_NODE_TYPE,
        ) && port?.id in setOf(ACTION_PORT_ID, LEGACY_ACTION_PORT_ID)
    }

    @JvmStatic
    fun open(
        blueprintName: String,
        state: BlueprintState,
        node: GuiNode,
        portId: String,
    ): Boolean {
        // If the catalog read fails, shows the error message (or fallback text) and returns false
        // without opening anything.
        val entries = ActionChoiceCatalog.entries().getOrElse { error ->
            state.showNotification(error.message ?: mgmcChoiceText("action.read_failed"))
            return false
        }
        // Only show the pack in the label when actions come from more than one pack
        val showPack = entries.map { it.packId }.distinct().size > 1
        // With entries from packs "a" and "b", labels look like "run（a）". With one pack, the label
        // is just the action id.
        val choices = entries.map { entry ->
            MgmcInputChoicePopup.Choice(
                value = entry.actionId,
                label = if (showPack) "${entry.actionId}（${entry.packId}）" else entry.actionId,
                linkedValues = actionChoiceLinkedValues(node.typeId, entry.packId),
            )
        }
        return MgmcInputChoicePopup.open(
            blueprintName = blueprintName,
            state = state,
            node = node,
            portId = portId,
            choices = choices,
            emptyText = mgmcChoiceText("action.empty"),
            searchable = true,
        )
    }
}
