package cn.velvatec.ui.workspace

/**
 * 包节点打开回调函数
 * 继承 Function1<String, Unit>，封装对 Owner 的 openPackNode 调用
 */
private class OpenPackNodeFunction(
    private val receiver: DbeWorkspaceTypedShellScreen.Owner,
) : (String) -> Unit {
    /**
     * Passes the tree key through unchanged as the node id to open.
     */
    override fun invoke(key: String) {
        receiver.openPackNode(key)
    }
}
