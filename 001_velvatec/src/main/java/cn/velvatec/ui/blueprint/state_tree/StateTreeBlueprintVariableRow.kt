/*
 * Holds one blueprint variable as a name paired with an expression string.
 */
package cn.velvatec.ui.blueprint.state_tree

data class StateTreeBlueprintVariableRow(
    val name: String,
    val expr: String,
)
