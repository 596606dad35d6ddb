package cn.velvatec.tools.blueprint.client.state_tree.bridge

import cn.velvatec.state_tree.authoring.StateTreeEditorVariable
import java.util.concurrent.ConcurrentHashMap

/**
 * The variable names the state tree editor last published, so blueprint editors opened from it can
 * offer them: the tree's stable variables, and each state's own variables.
 */
object StateTreeVariableDirectory {
    private val stableByTree = ConcurrentHashMap<String, List<String>>()
    /**
     * Both maps are keyed by trimmed ids, and lookups trim as well, so surrounding spaces on
     * either side still match.
     */
    private val stateByTreeAndState = ConcurrentHashMap<Pair<String, String>, List<String>>()

    /**
     * Each call replaces the tree's stable list and that one state's list. The lists of other
     * states stay as they were.
     */
    fun update(
        treeId: String,
        stateId: String,
        stableVariables: List<StateTreeEditorVariable>,
        stateVariables: List<StateTreeEditorVariable>,
    ) {
        val tree = treeId.trim()
        stableByTree[tree] = names(stableVariables)
        stateByTreeAndState[tree to stateId.trim()] = names(stateVariables)
    }

    /** The stable names of the tree, or the state's own names; empty when none were published. */
    fun names(treeId: String, stateId: String, stable: Boolean): List<String> {
        val tree = treeId.trim()
        return if (stable) stableByTree[tree].orEmpty() else stateByTreeAndState[tree to stateId.trim()].orEmpty()
    }

    /**
     * Blank names are dropped, and a name repeated after trimming is kept once, at its first
     * position.
     */
    private fun names(variables: List<StateTreeEditorVariable>): List<String> =
        variables.map { it.name.trim() }.filter { it.isNotEmpty() }.distinct()
}
