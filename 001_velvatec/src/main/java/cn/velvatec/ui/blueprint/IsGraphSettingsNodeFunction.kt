/*
 * Turns the sidebar's isGraphSettingsNode check into a predicate, returning the sidebar's answer
 * for each GuiNode.
 */
package cn.velvatec.ui.blueprint

import ltd.opens.mg.mc.client.gui.components.GuiNode

private class IsGraphSettingsNodeFunction(private val sidebar: AnimationGraphAssetSidebar) : (GuiNode) -> Boolean {
    override fun invoke(node: GuiNode): Boolean = sidebar.isGraphSettingsNode(node)
}
