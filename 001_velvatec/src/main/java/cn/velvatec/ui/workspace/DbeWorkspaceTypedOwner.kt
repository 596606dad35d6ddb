/*
 * Defines the contract for whatever drives the workspace. It reports the active pane and whether
 * binding transfer is visible, redraws views, and handles pane and pack-node selection, pack
 * actions, binding transfers and closing.
 */
package cn.velvatec.ui.workspace

internal interface DbeWorkspaceTypedOwner {
    val activePane: DbeWorkspacePane
    val bindingTransferVisible: Boolean

    fun refresh(view: DbeWorkspaceEditorViews)
    fun selectPane(pane: DbeWorkspacePane)
    fun selectPackNode(nodeId: String)
    /**
     * The context actions are passed to the show callback rather than returned, so the
     * implementation decides when to deliver them.
     */
    fun openPackNodeContext(nodeId: String, show: (List<DbeWorkspaceContextAction>) -> Unit)
    fun runPackNodeContextAction(nodeId: String, action: String)
    fun refreshPacks()
    fun runPackAction(action: String)
    /**
     * The add flag picks the transfer direction for both the availability check and the run.
     */
    fun bindingTransferAvailable(add: Boolean): Boolean
    fun runBindingTransfer(add: Boolean)
    fun closeWorkspace()
}
