/*
 * Offers the three combo modes, "ordered", "unordered" and "latest", for the mode port of the
 * player input combo node through the shared popup, without search.
 */
package cn.velvatec.ui.blueprint.mgmc

import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode

object PlayerInputComboModePopup {
    const val NODE_TYPE = "dbe_npc:player_input_combo"
    const val PORT_ID = "mode"
    /**
     * The labels are translated once, when the object is first used.
     */
    private val choices = listOf(
        MgmcInputChoicePopup.Choice("ordered", mgmcChoiceText("combo.ordered")),
        MgmcInputChoicePopup.Choice("unordered", mgmcChoiceText("combo.unordered")),
        MgmcInputChoicePopup.Choice("latest", mgmcChoiceText("combo.latest")),
    )

    @JvmStatic
    fun shouldHandle(node: GuiNode?, port: GuiNode.NodePort?): Boolean {
        val type = node?.typeId?.trim().orEmpty()
        // Accepts the namespaced id, the bare name, or the name under any other namespace; the
        // type is trimmed first.
        return port?.id == PORT_ID && (type == NODE_TYPE || type == "player_input_combo" || type.endsWith(":player_input_combo"))
    }

    @JvmStatic
    fun open(blueprintName: String, state: BlueprintState, node: GuiNode): Boolean =
        MgmcInputChoicePopup.open(
            blueprintName = blueprintName,
            state = state,
            node = node,
            portId = PORT_ID,
            choices = choices,
            emptyText = mgmcChoiceText("combo.empty"),
        )
}
