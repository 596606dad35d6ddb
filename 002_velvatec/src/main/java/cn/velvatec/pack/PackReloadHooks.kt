/*
 * Keeps a revision counter for client reloads and a list of reload listeners. Each finished reload
 * raises the counter on the client side only, then tells every registered listener which side
 * finished.
 */
package cn.velvatec.pack

import java.util.concurrent.CopyOnWriteArrayList

object PackReloadHooks {
    @Volatile
    private var _clientRevision: Long = 0L

    val clientRevision: Long
        get() = _clientRevision

    private val listeners = CopyOnWriteArrayList<PackReloadListener>()

    fun addListener(listener: PackReloadListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: PackReloadListener) {
        listeners.remove(listener)
    }

    fun notifyReloadFinished(isClientSide: Boolean) {
        if (isClientSide) {
            _clientRevision += 1L
        }
        listeners.forEach { it.onReloadFinished(isClientSide) }
    }
}
