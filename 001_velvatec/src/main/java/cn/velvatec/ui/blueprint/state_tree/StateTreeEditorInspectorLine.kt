package cn.velvatec.ui.blueprint.state_tree

/**
 * One read-only "label: value" line of the state tree inspector summary.
 */
data class StateTreeEditorInspectorLine(
    val label: String,
    val value: String,
)
