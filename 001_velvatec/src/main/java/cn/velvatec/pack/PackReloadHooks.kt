package cn.velvatec.pack

import java.util.concurrent.CopyOnWriteArrayList

/**
 * 数据包重载钩子。
 *
 * 管理重载事件的监听器。
 */
object PackReloadHooks {
    /**
     * Copy-on-write lets listeners add or remove themselves during notification without a
     * ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<PackReloadListener>()

    /**
     * 添加重载事件监听器。
     *
     * @param listener 要添加的监听器
     */
    fun addListener(listener: PackReloadListener) {
        // Duplicates are ignored, so each listener is called at most once per reload.
        listeners.addIfAbsent(listener)
    }

    /**
     * 移除重载事件监听器。
     *
     * @param listener 要移除的监听器
     */
    fun removeListener(listener: PackReloadListener) {
        listeners.remove(listener)
    }

    /**
     * 通知所有监听器重载完成。
     *
     * @param isClientSide 是否在客户端触发
     */
    fun notifyReloadFinished(isClientSide: Boolean) {
        // An exception from one listener propagates and skips the listeners after it.
        listeners.forEach { it.onReloadFinished(isClientSide) }
    }
}
