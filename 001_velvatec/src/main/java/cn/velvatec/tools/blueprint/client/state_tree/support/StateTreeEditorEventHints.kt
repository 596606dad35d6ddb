package cn.velvatec.tools.blueprint.client.state_tree.support

import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.state_tree.authoring.StateTreeEventCatalog
import net.minecraft.client.gui.components.EditBox

/**
 * Event name suggestions for a transition's event field: the catalog's events, the events the
 * tree's blueprints send and the events the tree's transitions already use.
 */
class StateTreeEditorEventHints(
    private val document: () -> StateTreeAuthoringDocument,
    private val transitionTriggerValue: (StateTreeEditorTransition) -> String,
    private val sentEventHints: () -> List<StateTreeEventCatalog.EventHint>,
) {
    /** Suggestions matching the transition's current event text. */
    fun hintsFor(transition: StateTreeEditorTransition): List<StateTreeEventCatalog.EventHint> =
        StateTreeEventCatalog.suggestions(transitionTriggerValue(transition), LIMIT, extraEvents())

    /** Suggestions for the focused event field's text; none while no event field is focused. */
    fun suggestions(activeField: EditBox?, query: String): List<StateTreeEventCatalog.EventHint> {
        // Without a focused field there is no popup, whatever the query.
        if (activeField == null) return emptyList()
        return suggestions(query)
    }

    /** Suggestions for a typed query. */
    fun suggestions(query: String): List<StateTreeEventCatalog.EventHint> =
        StateTreeEventCatalog.suggestions(query, LIMIT, extraEvents())

    /**
     * This is rebuilt on every call, so newly added transitions and sent events show up at once.
     */
    private fun extraEvents(): List<StateTreeEventCatalog.EventHint> =
        sentEventHints() + document().transitions.mapNotNull {
            // mapNotNull drops transitions whose event yields no hint.
            StateTreeEventCatalog.hintFromEvent(it.trigger.event, StateTreeEventCatalog.GROUP_OTHER, "")
        }

    private companion object {
        /**
         * A query returns at most 12 suggestions.
         */
        const val LIMIT = 12
    }
}
