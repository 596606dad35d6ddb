/*
 * Offers a fixed set of hit-stop targets for the hit_stop_target port of the apply_action_hit_stop
 * node. Callers use shouldHandle to claim a node/port pair, then open. open passes the choices
 * from actionHitStopTargetChoices to MgmcInputChoicePopup and returns its result.
 */
package cn.velvatec.ui.action

import cn.velvatec.ui.blueprint.mgmc.MgmcInputChoicePopup
import cn.velvatec.ui.blueprint.mgmc.mgmcChoiceText
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode

object ActionHitStopTargetChoicePopup {
    const val NODE_TYPE = "dbe_npc:apply_action_hit_stop"
    const val PORT_ID = "hit_stop_target"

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
            choices = actionHitStopTargetChoices(),
            emptyText = mgmcChoiceText("hit_stop.empty"),
        )
    }
}
