package cn.velvatec.action.editor.animation

import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry
import cn.velvatec.ui.animation_editor.AnimationEditorNotifyNode

/**
 * The pick lists of an input routing window's route fields: the target action lists the actions
 * of the target pack, and the section fields list the sections of the action they point into (the
 * edited action for an internal section route, the target action otherwise).
 */
object AnimationEditorActionRouteSelector {
    private const val TARGET_ACTION = "targetAction"
    private const val TARGET_SECTION = "targetSection"
    private const val STARTING_SECTION = "startingSection"

    fun handles(node: AnimationEditorNotifyNode?, fieldName: String): Boolean =
        node?.typedNotifyType == ActionWindowTypeRegistry.INPUT_ROUTING_WINDOW &&
            fieldName in setOf(TARGET_ACTION, TARGET_SECTION, STARTING_SECTION)

    fun options(
        node: AnimationEditorNotifyNode,
        fieldName: String,
        currentSectionNames: () -> List<String>,
        actionIds: (packId: String) -> List<String>,
        sectionNames: (packId: String, actionId: String) -> List<String>,
    ): List<ActionRouteSelectorOption> {
        if (!handles(node, fieldName)) return emptyList()
        // A blank target pack means the "default" pack.
        val packId = node.field("targetPack").ifEmpty { "default" }
        val actionId = node.field(TARGET_ACTION)
        val values = when {
            fieldName == TARGET_ACTION -> actionIds(packId)
            // A blank routeTarget counts as internal_section. Only targetSection follows it;
            // startingSection always lists the target action's sections.
            fieldName == TARGET_SECTION && node.field("routeTarget").ifEmpty { "internal_section" } == "internal_section" ->
                currentSectionNames()
            // Sections of another action can only be listed once that action is chosen.
            actionId.isEmpty() -> emptyList()
            else -> sectionNames(packId, actionId)
        }
        // Blank names and repeats are dropped, and first-seen order is kept.
        return values.filter(String::isNotBlank).distinct().map(::ActionRouteSelectorOption)
    }

    /** A new target action makes the section fields that named its sections stale. */
    fun fieldsToClearAfterChange(node: AnimationEditorNotifyNode, fieldName: String, value: String): List<String> =
        if (handles(node, fieldName) && fieldName == TARGET_ACTION && value != node.field(TARGET_ACTION)) {
            listOf(TARGET_SECTION, STARTING_SECTION)
        } else {
            emptyList()
        }

    /**
     * A missing field reads as empty, and values are trimmed.
     */
    private fun AnimationEditorNotifyNode.field(name: String): String = typedFields[name]?.toString()?.trim().orEmpty()
}
