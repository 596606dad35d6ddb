/*
 * Delivers each dispatched notify event synchronously to every registered listener, in
 * registration order.
 */
package cn.velvatec.animation.playback.notify

import java.util.concurrent.CopyOnWriteArrayList

object AnimationNotifyEventBus {
    private val listeners = CopyOnWriteArrayList<(AnimationNotifyDispatchEvent) -> Unit>()

    @JvmStatic
    fun addListener(listener: (AnimationNotifyDispatchEvent) -> Unit): AutoCloseable {
        listeners.add(listener)
        return AutoCloseable { listeners.remove(listener) }
    }

    @JvmStatic
    fun dispatch(event: AnimationNotifyDispatchEvent) {
        // Iterates a snapshot, so listeners added or removed during dispatch do not affect this
        // pass.
        for (listener in listeners) {
            listener(event)
        }
    }
}
