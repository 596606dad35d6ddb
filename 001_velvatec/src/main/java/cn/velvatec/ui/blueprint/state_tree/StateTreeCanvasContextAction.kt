/*
 * Describes one context-menu entry by id and label; enabled defaults to true.
 */
package cn.velvatec.ui.blueprint.state_tree

data class StateTreeCanvasContextAction(
    val id: String,
    val label: String,
    val enabled: Boolean = true,
)
