package cn.velvatec.state_tree.authoring

import kotlinx.serialization.Serializable

/**
 * Links a state or transition to its generated blueprint: the blueprint's ref, the name shown for
 * it, and the phases it handles.
 */
@Serializable
data class StateTreeBlueprintBinding(
    var ref: String = "",
    var displayName: String = "",
    var phases: MutableList<StateTreeBlueprintPhase> = mutableListOf(),
)
