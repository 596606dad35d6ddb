package cn.velvatec.ui.blueprint.mgmc

import cn.velvatec.tools.blueprint.client.MgmcBlueprintEditorSession
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode
import kotlin.jvm.JvmStatic

/**
 * Picks the target state of a go-to-state node from the state ids the state tree editor put into
 * the blueprint session's "state_ids" metadata (one id a line).
 */
object StateTreeTargetStatePopup {
    private const val NODE_TYPE = "dbe_npc:go_to_state"
    private const val PORT_ID = "target_state_id"

    /**
     * A null node or port never matches; both the node type and the port id must agree for this
     * popup to take over the port.
     */
    @JvmStatic
    fun shouldHandle(node: GuiNode?, port: GuiNode.NodePort?): Boolean =
        node?.typeId == NODE_TYPE && port?.id == PORT_ID

    @JvmStatic
    fun open(blueprintName: String, state: BlueprintState, node: GuiNode): Boolean =
        MgmcInputChoicePopup.open(
            blueprintName,
            state,
            node,
            PORT_ID,
            stateIds(blueprintName).map(MgmcInputChoicePopup::Choice),
            mgmcChoiceText("target_state.empty"),
        )

    private fun stateIds(blueprintName: String): List<String> {
        // Without an editor session for this blueprint no state ids are known, so none are offered.
        val metadata = MgmcBlueprintEditorSession.get(blueprintName)?.metadata ?: return emptyList()
        // Lines are trimmed, blank ones dropped and repeats offered once in first-seen order, so "
        // a\n\nb\na" offers a and b. A missing "state_ids" entry offers nothing.
        return metadata["state_ids"].orEmpty().lines().map(String::trim).filter(String::isNotEmpty).distinct()
    }
}
