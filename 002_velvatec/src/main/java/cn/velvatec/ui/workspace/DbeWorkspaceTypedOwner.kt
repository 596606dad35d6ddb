/*
 * Declares what a workspace editor screen needs from its owner: the active pane, pack-tree node
 * operations, context menus, pack actions, binding transfer and closing.
 */
package cn.velvatec.ui.workspace

internal interface DbeWorkspaceTypedOwner {
    val activePane: DbeWorkspacePane

    fun refresh(view: DbeWorkspaceEditorViews)

    fun selectPane(pane: DbeWorkspacePane)

    fun selectPackNode(nodeId: String)

    /**
     * Actions are handed to the show callback instead of being returned, so the implementation
     * decides when, or whether, it calls show.
     */
    fun openPackNodeContext(nodeId: String, show: (List<DbeWorkspaceContextAction>) -> Unit)

    fun runPackNodeContextAction(nodeId: String, action: String)

    fun openPackNode(nodeId: String)

    fun copyPackNode(nodeId: String)

    fun pastePackNode(nodeId: String)

    fun selectedPackNodeForClipboard(): String

    fun selectedTreeActions(): List<DbeWorkspaceContextAction>

    fun movePackNode(sourceNodeId: String, targetNodeId: String)

    fun canMovePackNode(sourceNodeId: String, targetNodeId: String): Boolean

    fun refreshPacks()

    fun runPackAction(action: String)

    val bindingTransferVisible: Boolean

    fun bindingTransferAvailable(add: Boolean): Boolean

    fun runBindingTransfer(add: Boolean)

    fun closeWorkspace()
}
