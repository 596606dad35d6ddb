package cn.velvatec.state_tree.authoring

import kotlinx.serialization.Serializable

/**
 * A state on the editor canvas: its id and label, its kind, its box in canvas units, the parent
 * state it belongs to and, for a parent state, the child it enters first; plus its blueprint and
 * its own variables.
 */
@Serializable
data class StateTreeEditorNode(
    var id: String = "",
    var title: String = "",
    var kind: StateTreeNodeKind = StateTreeNodeKind.STATE,
    var x: Double = 0.0,
    var y: Double = 0.0,
    var width: Double = DEFAULT_WIDTH,
    var height: Double = DEFAULT_HEIGHT,
    var parentId: String? = null,
    var initialChildId: String? = null,
    var blueprint: StateTreeBlueprintBinding? = null,
    val localVariables: MutableList<StateTreeEditorVariable> = mutableListOf(),
) {
    /**
     * Box size a node gets when none is given, in the same canvas units as x and y. Position
     * defaults to the origin.
     */
    companion object {
        const val DEFAULT_WIDTH = 160.0
        const val DEFAULT_HEIGHT = 64.0
    }
}
