package cn.velvatec.tools.blueprint.client.state_tree.menu

import cn.velvatec.state_tree.authoring.StateTreeNodeKind
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorLabels

/**
 * The state tree editor's structure menu: one entry per node kind that can be added on its own,
 * and, with states selected, an entry that wraps them in a new parent state.
 */
object StateTreeStructureMenuProvider {
    /**
     * The lowercased kind name is shared by the action id and the label key, so an id maps back to
     * its kind in nodeKind.
     */
    private const val ADD_PREFIX = "structure.add."
    private const val CREATE_PARENT = "structure.create_parent"

    /** Parent states are made from a selection, not added empty. */
    private val addableKinds = StateTreeNodeKind.entries.filter { it != StateTreeNodeKind.COMPOSITE }

    /** Menu entries as (action id, label). */
    fun items(selectedCount: Int): List<Pair<String, String>> = buildList {
        addableKinds.forEach { kind ->
            val key = kind.name.lowercase()
            add(ADD_PREFIX + key to StateTreeEditorLabels.text("menu.add_$key"))
        }
        // Only offered with at least one state selected, because a parent state is made by
        // wrapping the selection.
        if (selectedCount > 0) add(CREATE_PARENT to StateTreeEditorLabels.text("menu.create_parent"))
    }

    /** The node kind an add entry creates, or null for any other id. */
    fun nodeKind(actionId: String): StateTreeNodeKind? {
        if (!actionId.startsWith(ADD_PREFIX)) return null
        val key = actionId.removePrefix(ADD_PREFIX)
        // A COMPOSITE id or an unknown suffix gives null, because only the addable kinds are
        // searched.
        return addableKinds.firstOrNull { it.name.lowercase() == key }
    }

    fun isCreateParentAction(actionId: String): Boolean = actionId == CREATE_PARENT
}
