/*
 * Groups a titled list of inspector fields and optional actions under a key.
 */
package cn.velvatec.ui.blueprint.state_tree

data class StateTreeEditorInspectorProjection(
    val key: String,
    val title: String,
    val fields: List<StateTreeEditorInspectorField>,
    val actions: List<StateTreeEditorInspectorAction> = emptyList()
)
