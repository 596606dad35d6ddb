/*
 * Holds one bone browser row: its name, nesting depth, whether it has children, and whether it is
 * expanded.
 */
package cn.velvatec.ui.animation_editor

data class AnimationEditorBoneBrowserRow(
    val name: String,
    val depth: Int,
    val hasChildren: Boolean,
    val expanded: Boolean,
)
