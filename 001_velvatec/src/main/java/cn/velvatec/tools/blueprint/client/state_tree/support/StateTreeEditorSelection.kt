/*
 * Resolves a selection, stored as an element kind plus an id, into the matching node or transition
 * of the document.
 */
package cn.velvatec.tools.blueprint.client.state_tree.support

import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition

/** Looks up the selected element of a state tree document by its kind and id. */
object StateTreeEditorSelection {
    /**
     * Null unless the kind is STATE and an id is given; duplicate ids resolve to the first node in
     * list order.
     */
    fun selectedNode(document: StateTreeAuthoringDocument, kind: StateTreeEditorElementKind?, id: String?): StateTreeEditorNode? =
        if (kind == StateTreeEditorElementKind.STATE && id != null) document.nodes.firstOrNull { it.id == id } else null

    /**
     * Same rule for transitions, so one kind selects at most one of the two lookups.
     */
    fun selectedTransition(document: StateTreeAuthoringDocument, kind: StateTreeEditorElementKind?, id: String?): StateTreeEditorTransition? =
        if (kind == StateTreeEditorElementKind.TRANSITION && id != null) document.transitions.firstOrNull { it.id == id } else null
}
