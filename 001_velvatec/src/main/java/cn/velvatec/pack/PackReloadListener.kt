package cn.velvatec.pack

/**
 * 数据包重载监听器。
 *
 * 在包重载完成时被触发，允许响应重载事件。
 */
interface PackReloadListener {

    /**
     * 包重载完成时的回调。
     *
     * @param isClientSide 是否在客户端触发
     */
    fun onReloadFinished(isClientSide: Boolean)
}
