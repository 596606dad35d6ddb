/*
 * Offers the two facing modes, "view" and "movement", for the mode port of the facing node through
 * the shared popup, without search or custom entries.
 */
package cn.velvatec.ui.blueprint.mgmc

import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode

object PlayerFacingModePopup {
    const val NODE_TYPE = "set_backward_walk_locked_facing"
    const val PORT_ID = "mode"
    /**
     * Labels are translated once, when the object is first used.
     */
    private val choices = listOf(
        MgmcInputChoicePopup.Choice("view", mgmcChoiceText("facing.view")),
        MgmcInputChoicePopup.Choice("movement", mgmcChoiceText("facing.movement")),
    )

    @JvmStatic
    fun shouldHandle(node: GuiNode?, port: GuiNode.NodePort?): Boolean {
        val type = node?.typeId?.trim().orEmpty()
        // The trimmed type must match exactly or end in the name after any namespace, e.g.
        // "foo:set_backward_walk_locked_facing".
        return port?.id == PORT_ID && (type == NODE_TYPE || type.endsWith(":$NODE_TYPE"))
    }

    @JvmStatic
    fun open(blueprintName: String, state: BlueprintState, node: GuiNode): Boolean =
        MgmcInputChoicePopup.open(
            blueprintName = blueprintName,
            state = state,
            node = node,
            portId = PORT_ID,
            choices = choices,
            emptyText = mgmcChoiceText("facing.empty"),
        )
}
