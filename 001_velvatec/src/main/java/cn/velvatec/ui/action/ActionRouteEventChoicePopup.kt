/*
 * Offers route event names for the event_name port of the send_action_event node. Callers use
 * shouldHandle to claim a node/port pair, then open. open passes the choices from
 * actionRouteEventChoices to MgmcInputChoicePopup and returns its result.
 */
package cn.velvatec.ui.action

import cn.velvatec.ui.blueprint.mgmc.MgmcInputChoicePopup
import cn.velvatec.ui.blueprint.mgmc.mgmcChoiceText
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode

object ActionRouteEventChoicePopup {
    const val NODE_TYPE = "dbe_npc:send_action_event"
    const val PORT_ID = "event_name"

    @JvmStatic
    fun shouldHandle(
        node: GuiNode?,
        port: GuiNode.NodePort?,
    ): Boolean {
        // Requires exact matches on both the type and the port; a null node or port gives false.
        return node?.typeId == NODE_TYPE && port?.id == PORT_ID
    }

    @JvmStatic
    fun open(
        blueprintName: String,
        state: BlueprintState,
        node: GuiNode,
    ): Boolean {
        return MgmcInputChoicePopup.open(
            blueprintName = blueprintName,
            state = state,
            node = node,
            portId = PORT_ID,
            choices = actionRouteEventChoices(),
            emptyText = mgmcChoiceText("action_event.empty"),
        )
    }
}
