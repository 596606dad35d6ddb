package cn.velvatec.tools.blueprint.client.state_tree.editing

import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.state_tree.authoring.StateTreeTransitionTriggerKind

/** Reads and writes a transition's trigger as the single event text the editor shows. */
class StateTreeEditorTransitionActions {
    /** The transition's event, trimmed; blank when it has none. */
    fun plainTransitionEventValue(transition: StateTreeEditorTransition): String = transition.trigger.event.trim()

    /** Stores the typed value as the transition's event trigger. */
    fun setTransitionTriggerValue(transition: StateTreeEditorTransition, value: String) {
        // Any typed value, even a blank one, sets the trigger kind to EVENT.
        transition.trigger.kind = StateTreeTransitionTriggerKind.EVENT
        transition.trigger.event = value.trim()
    }
}
