package cn.velvatec.ui.workspace

// Callback bound to Owner.selectPackNode, passed along when the owner refreshes.
private class DbeWorkspaceTypedShellScreenOwnerRefresh4(
    private val receiver: DbeWorkspaceTypedShellScreen.Owner
) : Function1<String, Unit> {
    /**
     * Forwards the node id unchanged to the owner's selectPackNode.
     */
    override fun invoke(nodeId: String) {
        receiver.selectPackNode(nodeId)
    }
}
