/*
 * Holds one editor outline row as an immutable value; equality compares all five fields.
 */
package cn.velvatec.ui.blueprint.state_tree

import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind

/**
 * When omitted, depth defaults to 0 and selected to false.
 */
data class StateTreeEditorOutlineItem(
    val kind: StateTreeEditorElementKind,
    val id: String,
    val label: String,
    val depth: Int = 0,
    val selected: Boolean = false
)
