package cn.velvatec.ui.action

import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.ui.blueprint.mgmc.MgmcInputChoicePopup
import cn.velvatec.ui.blueprint.mgmc.mgmcChoiceText
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode

/**
 * Chooser for section-name ports; the sections offered come from the action already set on the
 * same node.
 */
object ActionSectionChoicePopup {
    const val SECTION_PORT_ID = "sectionName"
    const val LEGACY_SECTION_PORT_ID = "section_name"
    const val STARTING_SECTION_PORT_ID = "starting_section"
    const val SOURCE_SECTION_PORT_ID = "source_section"
    const val NEXT_SECTION_PORT_ID = "next_section"

    @JvmStatic
    fun shouldHandle(
        node: GuiNode?,
        port: GuiNode.NodePort?,
    ): Boolean {
        // Which ports count depends on node type; an unknown or null type matches whatever that
        // lookup returns for it.
        return port?.id in actionSectionPortIdsForGraphNodeType(node?.typeId)
    }

    @JvmStatic
    fun open(
        blueprintName: String,
        state: BlueprintState,
        node: GuiNode,
        portId: String,
    ): Boolean {
        // Current port id wins; the legacy id is read only when the current one is blank.
        val actionId = nodeInputText(node, ActionChoicePopup.ACTION_PORT_ID)
            .ifBlank { nodeInputText(node, ActionChoicePopup.LEGACY_ACTION_PORT_ID) }
        // Without an action there are no sections to list, so the user is told to pick one first.
        if (actionId.isBlank()) {
            state.showNotification(mgmcChoiceText("action_section.select_action"))
            return false
        }

        val packId = nodeInputText(node, ActionChoicePopup.PACK_PORT_ID)
            .ifBlank { nodeInputText(node, ActionChoicePopup.LEGACY_PACK_PORT_ID) }
            .ifBlank { "default" }
        // A read failure and a missing asset are reported separately; both return false without
        // opening the popup.
        val asset = ActionAssetStorage(packId).readOfficial(actionId).getOrElse { error ->
            state.showNotification(error.message ?: mgmcChoiceText("action_section.read_failed"))
            return false
        } ?: run {
            state.showNotification(mgmcChoiceText("action_section.not_found"))
            return false
        }
        // Label shows the time with an "s" suffix, e.g. a section named "hit" at 0.5 gives "hit
        // <formatted 0.5>s"; only the name is submitted.
        val choices = sectionChoices(asset.markers).map { section ->
            MgmcInputChoicePopup.Choice(
                value = section.name,
                label = "${section.name}  ${formatSectionTime(section.time)}s",
                submitValue = section.name,
            )
        }

        return MgmcInputChoicePopup.open(
            blueprintName = blueprintName,
            state = state,
            node = node,
            portId = portId,
            choices = choices,
            emptyText = mgmcChoiceText("action_section.empty"),
            searchable = true,
        )
    }

    private fun nodeInputText(
        node: GuiNode,
        name: String,
    ): String {
        // Non-primitive or absent inputs become an empty string, so callers can treat them as
        // blank.
        return node.inputValues[name]?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
    }
}
