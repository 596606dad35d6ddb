/*
 * Maps a chosen action's pack id to the pack port key that suits the node type, and adds an empty
 * value for each section port that type declares.
 */
@file:JvmName("ActionChoicePopupKt")

package cn.velvatec.ui.action

fun actionChoiceLinkedValues(
    nodeType: String?,
    packId: String,
): Map<String, String> {
    // dbe_npc nodes use the snake_case pack port id
    val key = if (nodeType?.startsWith("dbe_npc:") == true) {
        ActionChoicePopup.LEGACY_PACK_PORT_ID
    } else {
        ActionChoicePopup.PACK_PORT_ID
    }
    return linkedMapOf(key to packId).also { values ->
        actionSectionPortIdsForGraphNodeType(nodeType).forEach { sectionPortId ->
            values[sectionPortId] = ""
        }
    }
}
