package cn.velvatec.ui.workspace

/**
 * 包节点选择回调函数
 * 继承 Function1<String, Unit>，封装对 Owner 的 selectPackNode 调用
 */
private class SelectPackNodeFunction(
    private val receiver: DbeWorkspaceTypedShellScreen.Owner,
) : (String) -> Unit {
    /**
     * Passes the tree key through unchanged as the node id.
     */
    override fun invoke(key: String) {
        receiver.selectPackNode(key)
    }
}
