/*
 * Lets a sidecar panel read state via `snapshot` and push edits back. Subgraph fields are followed
 * by `applySubGraph`, and variable edits by `commitVariables`.
 */
package cn.velvatec.ui.blueprint.state_tree

interface StateTreeBlueprintSidecarOwner {
    fun snapshot(): StateTreeBlueprintSidecarSnapshot

    fun setSubGraphId(value: String)
    fun setDisplayName(value: String)
    fun applySubGraph()

    /**
     * `stable` chooses the stable list rather than the state list. `name` chooses whether `value`
     * sets the name.
     */
    fun setVariable(stable: Boolean, index: Int, name: Boolean, value: String)
    fun addVariable(stable: Boolean, afterIndex: Int = -1)
    fun removeVariable(stable: Boolean, index: Int)
    fun commitVariables()
    fun setVariablesExpanded(expanded: Boolean)
}
