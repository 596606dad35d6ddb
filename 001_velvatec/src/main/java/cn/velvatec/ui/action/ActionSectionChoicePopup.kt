/*
 * Lets the user pick a section name for section ports of action nodes, reading the sections from
 * the stored action asset. open reads the action id and pack id already entered on the node and
 * loads that action through ActionAssetStorage. It then lists the action's section markers, sorted
 * by time, as choices labeled with the name and trimmed seconds. The top-level helpers say which
 * ports of each node type take a section, classify the section-jump node's parameters for a
 * sidebar, and render its trigger value as text.
 */
package cn.velvatec.ui.action

import cn.velvatec.action.asset.ActionMarker
import cn.velvatec.action.asset.ActionSectionMarkers
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.ui.blueprint.mgmc.MgmcInputChoicePopup
import cn.velvatec.ui.blueprint.mgmc.mgmcChoiceText
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import java.util.Locale
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode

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
        // A port qualifies only when its id is in the section-port set for the node's type.
        // Unknown or null types give an empty set, and so false.
        return port?.id in actionSectionPortIdsForGraphNodeType(node?.typeId)
    }

    @JvmStatic
    fun open(
        blueprintName: String,
        state: BlueprintState,
        node: GuiNode,
        portId: String,
    ): Boolean {
        // The camelCase action port is tried first; the snake_case one is used only when the first
        // is missing or blank.
        val actionId = nodeInputText(node, ActionChoicePopup.ACTION_PORT_ID)
            .ifBlank { nodeInputText(node, ActionChoicePopup.LEGACY_ACTION_PORT_ID) }
        // Without an action id there is nothing to load, so a notice is shown and no popup opens.
        if (actionId.isBlank()) {
            state.showNotification(mgmcChoiceText("action_section.select_action"))
            return false
        }

        // If neither pack port has text, the pack "default" is used.
        val packId = nodeInputText(node, ActionChoicePopup.PACK_PORT_ID)
            .ifBlank { nodeInputText(node, ActionChoicePopup.LEGACY_PACK_PORT_ID) }
            .ifBlank { "default" }
        // A read error shows its message or fallback text; a successful read that returns null
        // means the action was not found.
        val asset = ActionAssetStorage(packId).readOfficial(actionId).getOrElse { error ->
            state.showNotification(error.message ?: mgmcChoiceText("action_section.read_failed"))
            return false
        } ?: run {
            state.showNotification(mgmcChoiceText("action_section.not_found"))
            return false
        }
        // Example: a section "loop" at time 1.5 gets the label "loop  1.5s", with two spaces.
        val choices = sectionChoices(asset.markers).map { section ->
            MgmcInputChoicePopup.Choice(
                value = section.name,
                label = "${section.name}  ${formatSectionTime(section.time)}s",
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
        // Only JSON primitive inputs are read, then trimmed. Missing, JSON null, object or array
        // values give "".
        return node.inputValues[name]?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
    }
}

/**
 * Node types not listed here, including get_action_current_section, have no section ports.
 */
internal fun actionSectionPortIdsForGraphNodeType(nodeType: String?): Set<String> =
    when (nodeType) {
        "dbe_npc:set_action_next_section" -> setOf("source_section", "next_section")
        "dbe_npc:play_action" -> setOf("starting_section")
        "sparkcore:action_section_jump" -> setOf("sectionName", "section_name")
        else -> emptySet()
    }

internal fun sectionChoices(markers: List<ActionMarker>): List<ActionSectionChoice> =
    markers
        .asSequence()
        .filter(ActionSectionMarkers::isSection)
        .sortedWith(compareBy<ActionMarker> { it.time }.thenBy { it.name.lowercase() })
        .map { marker -> ActionSectionChoice(marker.name, marker.time) }
        .toList()

/**
 * Rounds to three decimals with Locale.ROOT so the separator is '.', then strips trailing zeros
 * and a dangling point. For example, 1.5 becomes "1.500" and then "1.5", and 2.0 becomes "2.000",
 * then "2.", then "2".
 */
private fun formatSectionTime(value: Double): String =
    String.format(Locale.ROOT, "%.3f", value)
        .trimEnd('0')
        .trimEnd('.')

internal fun actionSectionJumpSidebarParam(nodeType: String?, param: String): ActionSectionJumpSidebarParam {
    if (nodeType != "sparkcore:action_section_jump") {
        return ActionSectionJumpSidebarParam.OTHER
    }
    // Matching ignores case, underscores and hyphens, so "actionId", "action_id" and "ACTION-ID"
    // all give ACTION. Any node type other than the section-jump type gives OTHER.
    return when (param.lowercase(Locale.ROOT).replace("_", "").replace("-", "")) {
        "actionid" -> ActionSectionJumpSidebarParam.ACTION
        "trigger" -> ActionSectionJumpSidebarParam.TRIGGER
        "sectionname" -> ActionSectionJumpSidebarParam.SECTION
        else -> ActionSectionJumpSidebarParam.OTHER
    }
}

internal fun isActionAssetSidebarParam(nodeType: String?, param: String): Boolean {
    val normalized = param.lowercase(Locale.ROOT).replace("_", "").replace("-", "")
    // True only for the action and section parameters of the section-jump node; trigger and all
    // other names give false.
    return actionSectionJumpSidebarParam(nodeType, param) in setOf(
        ActionSectionJumpSidebarParam.ACTION,
        ActionSectionJumpSidebarParam.SECTION,
    )
}

internal fun actionSectionJumpTriggerText(value: JsonElement): String = when {
    value is JsonNull -> ""
    // JSON null and a false boolean both render as "", and true renders as "true". Strings are
    // returned without quotes; numbers and other values use their JSON text, so 3 gives "3".
    value.isJsonPrimitive && value.asJsonPrimitive.isBoolean -> if (value.asBoolean) "true" else ""
    value.isJsonPrimitive && value.asJsonPrimitive.isString -> value.asString
    else -> value.toString()
}
