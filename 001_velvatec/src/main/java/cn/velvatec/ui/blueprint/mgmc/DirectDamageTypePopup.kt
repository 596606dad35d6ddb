/*
 * Routes the damage_type input of three damage-related NPC nodes to the shared choice popup. The
 * choices are listed from NpcTargetNodes' direct damage type ids.
 */
package cn.velvatec.ui.blueprint.mgmc

import cn.velvatec.tools.blueprint.mgmc.nodes.npc.NpcTargetNodes
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode

object DirectDamageTypePopup {
    private val NODE_TYPES = setOf(
        "dbe_npc:apply_direct_damage",
        "dbe_npc:attack_hitbox_check",
        "dbe_npc:damage_task_hitbox_targets",
    )

    const val PORT_ID = "damage_type"

    @JvmStatic
    fun shouldHandle(node: GuiNode?, port: GuiNode.NodePort?): Boolean =
        node?.typeId in NODE_TYPES && port?.id == PORT_ID

    @JvmStatic
    fun open(blueprintName: String, state: BlueprintState, node: GuiNode): Boolean =
        MgmcInputChoicePopup.open(
            blueprintName,
            state,
            node,
            PORT_ID,
            NpcTargetNodes.directDamageTypeIds().map(MgmcInputChoicePopup::Choice),
            mgmcChoiceText("damage_type.empty"),
        )
}
