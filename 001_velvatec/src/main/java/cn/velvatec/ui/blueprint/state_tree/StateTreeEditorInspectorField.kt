/*
 * Describes one inspector field, read-only by default, with a 128-character default limit.
 */
package cn.velvatec.ui.blueprint.state_tree

data class StateTreeEditorInspectorField(
    val id: String,
    val label: String,
    val value: String,
    val editable: Boolean = false,
    val maxLength: Int = 128,
    val commitOnBlur: Boolean = false
)
