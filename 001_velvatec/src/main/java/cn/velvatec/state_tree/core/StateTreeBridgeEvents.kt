/*
 * Process-wide subscribe/emit hub for lifecycle events. Each onLifecycle call returns a handle
 * that unsubscribes its listener when closed.
 */
package cn.velvatec.state_tree.core

import java.util.concurrent.CopyOnWriteArrayList

object StateTreeBridgeEvents {
    private val lifecycleListeners = CopyOnWriteArrayList<(StateTreeLifecycleEvent) -> Unit>()

    fun onLifecycle(listener: (StateTreeLifecycleEvent) -> Unit): AutoCloseable {
        lifecycleListeners.add(listener)
        return AutoCloseable { lifecycleListeners.remove(listener) }
    }

    fun emitLifecycle(event: StateTreeLifecycleEvent) {
        // Iterates a snapshot, so listeners may unsubscribe during an emit. A listener that throws
        // stops the remaining ones.
        lifecycleListeners.forEach { it(event) }
    }
}
