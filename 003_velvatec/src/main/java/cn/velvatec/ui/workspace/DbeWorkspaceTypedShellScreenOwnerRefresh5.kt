package cn.velvatec.ui.workspace

// Callback bound to Owner.openPackNode, passed along when the owner refreshes.
private class DbeWorkspaceTypedShellScreenOwnerRefresh5(
    private val receiver: DbeWorkspaceTypedShellScreen.Owner
) : Function1<String, Unit> {
    /**
     * Forwards the node id unchanged to the owner's openPackNode.
     */
    override fun invoke(nodeId: String) {
        receiver.openPackNode(nodeId)
    }
}
