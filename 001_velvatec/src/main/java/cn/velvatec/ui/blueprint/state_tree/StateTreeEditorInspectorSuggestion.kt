/*
 * Holds one suggested value with a display label and an optional description.
 */
package cn.velvatec.ui.blueprint.state_tree

data class StateTreeEditorInspectorSuggestion(
    val value: String,
    val label: String,
    val description: String = ""
)
