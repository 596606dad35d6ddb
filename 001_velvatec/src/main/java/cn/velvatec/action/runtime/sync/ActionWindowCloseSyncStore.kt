/*
 * Keeps received window-close sync messages in memory so a later playback request can find and
 * consume the ones meant for it. accept files each message under its session, owner, node, request
 * and window/cycle key, so a repeat replaces the earlier receipt. pending purges stale receipts,
 * then returns the matches in order, and acknowledge removes one once it has been handled.
 */
package cn.velvatec.action.runtime.sync

import cn.velvatec.action.runtime.playback.sameActionPlaybackRequest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object ActionWindowCloseSyncStore {
    /**
     * 30 seconds in nanoseconds: 30 × 1,000,000,000 = 30,000,000,000.
     */
    private const val MAX_AGE_NANOS = 30L * 1_000_000_000L

    /**
     * packId, actionId and animationTime are left out of the key, so two closes that differ only
     * in those fields overwrite each other.
     */
    private data class Key(
        val serverSessionId: Long,
        val ownerId: String,
        val sourceNodeId: String,
        val requestSequence: Long,
        val requestToken: String,
        val windowId: UUID,
        val cycle: Long,
    ) {
        companion object {
            fun from(close: ActionWindowCloseSync): Key = Key(
                serverSessionId = close.serverSessionId,
                ownerId = close.ownerId,
                sourceNodeId = close.sourceNodeId,
                requestSequence = close.requestSequence,
                requestToken = close.requestToken,
                windowId = close.windowId,
                cycle = close.cycle,
            )
        }
    }

    private val pending = ConcurrentHashMap<Key, ActionWindowCloseSyncReceipt>()

    fun accept(close: ActionWindowCloseSync, nowNanoTime: Long) {
        val received = ActionWindowCloseSyncReceipt(close, nowNanoTime)
        pending[Key.from(close)] = received
    }

    fun pending(
        serverSessionId: Long,
        ownerId: String,
        sourceNodeId: String,
        packId: String,
        actionId: String,
        requestSequence: Long,
        requestToken: String,
        nowNanoTime: Long,
    ): List<ActionWindowCloseSyncReceipt> {
        // Expired receipts are dropped before matching.
        pending.entries.removeIf { (nowNanoTime - it.value.receivedNanoTime) > MAX_AGE_NANOS }
        // A serverSessionId of zero or below matches any session. Sorting by cycle, then
        // animationTime, then window id text keeps the order stable when cycles are equal.
        return pending.values
            .filter { received ->
                val close = received.close
                (serverSessionId <= 0L || close.serverSessionId == serverSessionId) &&
                    close.ownerId == ownerId &&
                    close.sourceNodeId == sourceNodeId &&
                    close.packId == packId &&
                    close.actionId == actionId &&
                    sameActionPlaybackRequest(
                        firstSequence = close.requestSequence,
                        firstToken = close.requestToken,
                        secondSequence = requestSequence,
                        secondToken = requestToken,
                    )
            }
            .sortedWith(
                compareBy<ActionWindowCloseSyncReceipt>(
                    { it.close.cycle },
                    { it.close.animationTime },
                    { it.close.windowId.toString() },
                ),
            )
    }

    fun acknowledge(received: ActionWindowCloseSyncReceipt) {
        // The two-argument remove deletes the entry only while it still equals received, so a
        // newer receipt stored under the same key survives.
        pending.remove(Key.from(received.close), received)
    }

    internal fun clear() {
        pending.clear()
    }
}
