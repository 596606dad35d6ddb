/*
 * Offers a choice popup for the "name" input of four state-variable get and set node types. open
 * reads the node type to pick stable or temporary variables, fetches the names for the blueprint's
 * open editor session and hands them to the shared choice popup with a matching empty-list text.
 * The tree and state ids come from that session's metadata.
 */
package cn.velvatec.ui.blueprint.mgmc

import cn.velvatec.tools.blueprint.client.MgmcBlueprintEditorSession
import cn.velvatec.tools.blueprint.client.state_tree.bridge.StateTreeVariableDirectory
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode
import kotlin.jvm.JvmStatic

object StateTreeVariableNamePopup {
    private const val STABLE_GET_NODE = "dbe_npc:get_state_tree_variable"
    private const val STABLE_SET_NODE = "dbe_npc:set_state_tree_variable"
    private const val LOCAL_GET_NODE = "dbe_npc:get_state_variable"
    private const val LOCAL_SET_NODE = "dbe_npc:set_state_variable"

    @JvmStatic
    fun shouldHandle(node: GuiNode?, port: GuiNode.NodePort?): Boolean = port?.id == "name" && when (node?.typeId) {
        STABLE_GET_NODE, STABLE_SET_NODE, LOCAL_GET_NODE, LOCAL_SET_NODE -> true
        else -> false
    }

    @JvmStatic
    fun open(blueprintName: String, state: BlueprintState, node: GuiNode): Boolean {
        // Only the two state_tree node types count as stable; the two local state types pass
        // false.
        val stable = node.typeId == STABLE_GET_NODE || node.typeId == STABLE_SET_NODE
        val choices = variableNames(blueprintName, stable).map { name -> MgmcInputChoicePopup.Choice(name) }
        return MgmcInputChoicePopup.open(
            blueprintName,
            state,
            node,
            "name",
            choices,
            if (stable) mgmcChoiceText("state_variable.stable_empty") else mgmcChoiceText("state_variable.temporary_empty"),
        )
    }

    private fun variableNames(blueprintName: String, stable: Boolean): List<String> {
        // Without an editor session for this blueprint the list is empty, so the popup shows its
        // empty text.
        val metadata = MgmcBlueprintEditorSession.get(blueprintName)?.metadata ?: return emptyList()
        // Missing tree_id or current_state_id keys become empty strings and are passed on
        // unchanged.
        val treeId = metadata["tree_id"] ?: ""
        val stateId = metadata["current_state_id"] ?: ""
        return StateTreeVariableDirectory.names(treeId, stateId, stable)
    }
}
