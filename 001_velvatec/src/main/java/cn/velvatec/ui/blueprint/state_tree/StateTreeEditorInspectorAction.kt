/*
 * Describes one inspector action by id and label, optionally flagged destructive or active.
 */
package cn.velvatec.ui.blueprint.state_tree

data class StateTreeEditorInspectorAction(
    val id: String,
    val label: String,
    val destructive: Boolean = false,
    val active: Boolean = false
)
