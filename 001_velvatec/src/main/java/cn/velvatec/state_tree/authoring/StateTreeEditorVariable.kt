package cn.velvatec.state_tree.authoring

import kotlinx.serialization.Serializable

/**
 * A variable of the tree or of one state: its name and the expression giving its initial value.
 */
@Serializable
data class StateTreeEditorVariable(
    var name: String = "",
    var expr: String = "",
)
