/*
 * Atomic one-shot flag: request sets it, consume returns and clears it in one step, and
 * hasPendingRequest only reads it.
 */
package cn.velvatec.animation_graph.integration

import java.util.concurrent.atomic.AtomicBoolean

internal class NetworkFullSyncRequestLatch {
    private val pending = AtomicBoolean(false)

    fun request() {
        pending.set(true)
    }

    fun consume(): Boolean = pending.getAndSet(false)

    fun hasPendingRequest(): Boolean = pending.get()
}
