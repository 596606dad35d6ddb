package cn.velvatec.ui.action

import cn.velvatec.action.asset.ActionMarker
import cn.velvatec.action.asset.ActionSectionMarkers
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import java.util.Locale

/**
 * Maps a graph node type to the port ids that hold an action section name. The jump node accepts
 * both camelCase and snake_case spellings. Unknown or null types get an empty set.
 */
internal fun actionSectionPortIdsForGraphNodeType(nodeType: String?): Set<String> =
    when (nodeType) {
        "dbe_npc:set_action_next_section" -> setOf("source_section", "next_section")
        "dbe_npc:play_action" -> setOf("starting_section")
        "sparkcore:action_section_jump" -> setOf("sectionName", "section_name")
        else -> emptySet()
    }

/**
 * Keeps only section markers, ordered by time. Equal times are ordered by case-insensitive name,
 * so the list order does not depend on marker input order.
 */
internal fun sectionChoices(markers: List<ActionMarker>): List<ActionSectionChoice> =
    markers
        .asSequence()
        .filter(ActionSectionMarkers::isSection)
        .sortedWith(compareBy<ActionMarker> { it.time }.thenBy { it.name.lowercase() })
        .map { marker -> ActionSectionChoice(marker.name, marker.time) }
        .toList()

/**
 * Locale.ROOT keeps '.' as the decimal separator. Trailing zeros and then a bare dot are stripped,
 * so 1.500 gives "1.5", 2.0 gives "2" and 0.0 gives "0".
 */
private fun formatSectionTime(value: Double): String =
    String.format(Locale.ROOT, "%.3f", value)
        .trimEnd('0')
        .trimEnd('.')

internal fun actionSectionJumpSidebarParam(nodeType: String?, param: String): ActionSectionJumpSidebarParam {
    if (nodeType != "sparkcore:action_section_jump") {
        return ActionSectionJumpSidebarParam.OTHER
    }
    // Separators and case are ignored, so "action_id", "actionId" and "Action-Id" all resolve to
    // ACTION.
    return when (param.lowercase(Locale.ROOT).replace("_", "").replace("-", "")) {
        "actionid" -> ActionSectionJumpSidebarParam.ACTION
        "trigger" -> ActionSectionJumpSidebarParam.TRIGGER
        "sectionname" -> ActionSectionJumpSidebarParam.SECTION
        else -> ActionSectionJumpSidebarParam.OTHER
    }
}

/**
 * True only for the jump node's action and section params. TRIGGER and every other node type give
 * false.
 */
internal fun isActionAssetSidebarParam(nodeType: String?, param: String): Boolean {
    val normalized = param.lowercase(Locale.ROOT).replace("_", "").replace("-", "")
    return actionSectionJumpSidebarParam(nodeType, param) in setOf(
        ActionSectionJumpSidebarParam.ACTION,
        ActionSectionJumpSidebarParam.SECTION,
    )
}

/**
 * Null and boolean false both become "", so an unset trigger and a false one read the same.
 * Objects and arrays fall back to their JSON text.
 */
internal fun actionSectionJumpTriggerText(value: JsonElement): String = when {
    value is JsonNull -> ""
    value.isJsonPrimitive && value.asJsonPrimitive.isBoolean -> if (value.asBoolean) "true" else ""
    value.isJsonPrimitive && value.asJsonPrimitive.isString -> value.asString
    else -> value.toString()
}
