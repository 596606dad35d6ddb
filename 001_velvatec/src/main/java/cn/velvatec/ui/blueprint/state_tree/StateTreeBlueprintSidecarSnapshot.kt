/*
 * Immutable sidecar state. By default the strings are empty, the variable lists are empty,
 * variables are expanded and `dirty` is false, so only `mode` is required.
 */
package cn.velvatec.ui.blueprint.state_tree

data class StateTreeBlueprintSidecarSnapshot(
    val mode: StateTreeBlueprintSidecarMode,
    val identity: String = "",
    val subGraphId: String = "",
    val displayName: String = "",
    val variablesExpanded: Boolean = true,
    val stableVariables: List<StateTreeBlueprintVariableRow> = emptyList(),
    val stateVariables: List<StateTreeBlueprintVariableRow> = emptyList(),
    val dirty: Boolean = false,
)
