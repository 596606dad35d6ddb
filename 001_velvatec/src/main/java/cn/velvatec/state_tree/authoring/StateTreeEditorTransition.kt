package cn.velvatec.state_tree.authoring

import kotlinx.serialization.Serializable

/**
 * A transition from one state to another, taken on its trigger; among the transitions of a state
 * the higher priority is tried first.
 */
@Serializable
data class StateTreeEditorTransition(
    var id: String = "",
    var sourceId: String = "",
    var targetId: String = "",
    var trigger: StateTreeTransitionTrigger = StateTreeTransitionTrigger(),
    var priority: Int = 0,
    var blueprint: StateTreeBlueprintBinding? = null,
)
