/*
 * Callbacks from the menu workspace view to its owner; runPlacementAction's boolean result decides
 * whether a context menu opens.
 */
package cn.velvatec.ui.workspace

internal interface DbeMenuWorkspaceTypedOwner {
    fun refresh(view: DbeMenuWorkspaceTypedView)

    fun openPackFolder()

    fun runPlacementAction(action: String): Boolean
}
