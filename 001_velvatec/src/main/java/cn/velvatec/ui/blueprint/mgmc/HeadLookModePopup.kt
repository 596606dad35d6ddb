/*
 * Recognises the mode port of any node whose type ends in set_head_look_control and opens the
 * shared input-choice popup with three fixed head-look modes.
 */
package cn.velvatec.ui.blueprint.mgmc

import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode

/** Offers a choice popup for the head-look control node's mode port. */
object HeadLookModePopup {
    const val STATE_TREE_NODE_TYPE = "dbe_npc:set_head_look_control"
    const val PORT_ID = "mode"

    private val choices = listOf(
        MgmcInputChoicePopup.Choice("view", "跟随镜头"),
        MgmcInputChoicePopup.Choice("animation", "使用动画"),
        MgmcInputChoicePopup.Choice("additive", "镜头+动画叠加")
    )

    @JvmStatic
    fun shouldHandle(node: GuiNode?, port: GuiNode.NodePort?): Boolean {
        // A null node becomes an empty id, which fails both checks. The suffix test also accepts
        // other namespaces, such as spark_core:set_head_look_control.
        val typeId = node?.typeId?.trim().orEmpty()
        return port?.id == PORT_ID &&
            (typeId == STATE_TREE_NODE_TYPE || typeId.endsWith(":set_head_look_control"))
    }

    /**
     * Returns whatever the shared popup reports, passing it the mode port id and the fixed
     * choices.
     */
    @JvmStatic
    fun open(blueprintName: String, state: BlueprintState, node: GuiNode): Boolean =
        MgmcInputChoicePopup.open(
            blueprintName,
            state,
            node,
            PORT_ID,
            choices,
            "没有可选择的头部模式"
        )
}
