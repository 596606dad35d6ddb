/*
 * Declares what a workspace screen can ask of its owner: the active pane and binding-transfer
 * visibility, plus pane selection, pack-tree node handling, pack actions, binding transfers and
 * closing.
 */
package cn.velvatec.ui.workspace

interface DbeWorkspaceTypedOwner {
    val activePane: DbeWorkspacePane
    val bindingTransferVisible: Boolean

    fun refresh(view: DbeWorkspaceEditorViews)
    fun selectPane(pane: DbeWorkspacePane)
    fun selectPackNode(nodeId: String)
    /**
     * Hands the node's context actions to the show callback instead of returning them.
     */
    fun openPackNodeContext(nodeId: String, show: (List<DbeWorkspaceContextAction>) -> Unit)
    fun openPackNode(nodeId: String)
    fun runPackNodeContextAction(nodeId: String, action: String)
    fun copyPackNode(nodeId: String)
    fun pastePackNode(nodeId: String)
    fun selectedPackNodeForClipboard(): String
    fun selectedTreeActions(): List<DbeWorkspaceContextAction>
    fun movePackNode(sourceNodeId: String, targetNodeId: String)
    fun canMovePackNode(sourceNodeId: String, targetNodeId: String): Boolean
    fun refreshPacks()
    fun runPackAction(action: String)
    /**
     * Takes the same add flag as runBindingTransfer, so availability is reported separately for
     * each direction.
     */
    fun bindingTransferAvailable(add: Boolean): Boolean
    fun runBindingTransfer(add: Boolean)
    fun closeWorkspace()
}
