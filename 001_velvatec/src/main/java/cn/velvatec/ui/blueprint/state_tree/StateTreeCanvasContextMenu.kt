/*
 * Pairs a list of context actions with the integer position where the menu should open.
 */
package cn.velvatec.ui.blueprint.state_tree

data class StateTreeCanvasContextMenu(
    val x: Int,
    val y: Int,
    val actions: List<StateTreeCanvasContextAction>,
)
