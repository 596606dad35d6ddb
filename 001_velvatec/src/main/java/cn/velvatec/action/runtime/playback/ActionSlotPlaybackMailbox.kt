/*
 * Buffers playback requests per slot until a receiver polls them, caps each slot's queue, and
 * rejects request ids that are still pending or were recently finished. A slot exists while it is
 * declared through replaceDeclaredSlots or while register has been called more times than
 * unregister for it. When a slot has neither, its queue is dropped. Requests enter a per-slot FIFO
 * through enqueue and leave through poll or cancelPending, and their trimmed ids then move from
 * the pending set into a bounded recent set. Blank request ids skip every duplicate check.
 */
package cn.velvatec.action.runtime.playback

import java.util.ArrayDeque

class ActionSlotPlaybackMailbox {
    private val declaredSlots = linkedSetOf<String>()
    private val receiverCounts = linkedMapOf<String, Int>()
    private val pending = linkedMapOf<String, ArrayDeque<ActionSlotPlaybackRequest>>()
    private val pendingRequestIds = linkedSetOf<String>()
    // Ids already delivered or cancelled, kept so repeated requests are rejected.
    private val recentRequestIds = linkedSetOf<String>()

    fun replaceDeclaredSlots(slotIds: Set<String>) {
        declaredSlots.clear()
        declaredSlots.addAll(slotIds)
        // Drops queues whose slot is neither newly declared nor has a receiver, then recomputes
        // the pending ids so the dropped requests' ids no longer block enqueue.
        pending.keys.retainAll(declaredSlots + receiverCounts.keys)
        rebuildPendingRequestIds()
    }

    fun register(slotId: String) {
        receiverCounts[slotId] = (receiverCounts[slotId] ?: 0) + 1
    }

    fun unregister(slotId: String) {
        val count = receiverCounts[slotId] ?: return
        if (count > 1) {
            receiverCounts[slotId] = count - 1
        } else {
            receiverCounts.remove(slotId)
            // Only the last receiver of an undeclared slot discards its queue; declared slots keep
            // their queued requests for a later receiver.
            if (slotId !in declaredSlots && pending.remove(slotId) != null) {
                rebuildPendingRequestIds()
            }
        }
    }

    fun hasSlot(slotId: String): Boolean = slotId in declaredSlots || hasReceiver(slotId)

    fun hasReceiver(slotId: String): Boolean = (receiverCounts[slotId] ?: 0) > 0

    fun canEnqueue(slotId: String): Boolean = (pending[slotId]?.size ?: 0) < MAX_PENDING_PER_SLOT

    fun hasPendingAction(packId: String, actionId: String): Boolean =
        pending.values.any { queue -> queue.any { it.packId == packId && it.actionId == actionId } }

    fun enqueue(request: ActionSlotPlaybackRequest): Boolean {
        val requestId = request.requestId.trim()
        // Ids are compared trimmed, so " a " and "a" collide, while blank ids are never
        // deduplicated.
        if (requestId.isNotEmpty() && (requestId in pendingRequestIds || requestId in recentRequestIds)) {
            return false
        }
        val queue = pending.getOrPut(request.slotId) { ArrayDeque() }
        // A slot already holding 256 requests rejects the new one without recording its id.
        if (queue.size >= MAX_PENDING_PER_SLOT) return false
        queue.addLast(request)
        if (requestId.isNotEmpty()) {
            pendingRequestIds.add(requestId)
        }
        return true
    }

    fun poll(slotId: String): ActionSlotPlaybackRequest? {
        val queue = pending[slotId] ?: return null
        val request = queue.pollFirst()
        // Removing the emptied queue lets isEmpty become true once slots and receivers are also
        // gone.
        if (queue.isEmpty()) pending.remove(slotId)
        if (request != null) {
            val requestId = request.requestId.trim()
            if (requestId.isNotEmpty()) {
                pendingRequestIds.remove(requestId)
                recentRequestIds.add(requestId)
                // The linked set keeps insertion order, so the oldest ids are evicted first: the
                // 1025th remembered id pushes out the first.
                while (recentRequestIds.size > MAX_REMEMBERED_REQUEST_IDS) {
                    recentRequestIds.remove(recentRequestIds.first())
                }
            }
        }
        return request
    }

    fun cancelPending(requestId: String): Boolean {
        val normalizedRequestId = requestId.trim()
        if (normalizedRequestId.isEmpty()) return false
        var removed = false
        val iterator = pending.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // Every slot is scanned because only the id is known, and queues emptied by the
            // removal are deleted as it goes.
            if (entry.value.removeIf { it.requestId.trim() == normalizedRequestId }) {
                removed = true
            }
            if (entry.value.isEmpty()) {
                iterator.remove()
            }
        }
        if (removed) {
            pendingRequestIds.remove(normalizedRequestId)
            recentRequestIds.add(normalizedRequestId)
            while (recentRequestIds.size > MAX_REMEMBERED_REQUEST_IDS) {
                recentRequestIds.remove(recentRequestIds.first())
            }
        }
        return removed
    }

    private fun rebuildPendingRequestIds() {
        pendingRequestIds.clear()
        pending.values.forEach { queue ->
            queue.forEach { pendingRequestIds.add(it.requestId.trim()) }
        }
        // Matches enqueue, which never records blank ids.
        pendingRequestIds.remove("")
    }

    fun isEmpty(): Boolean = declaredSlots.isEmpty() && receiverCounts.isEmpty() && pending.isEmpty()

    companion object {
        private const val MAX_PENDING_PER_SLOT = 256
        private const val MAX_REMEMBERED_REQUEST_IDS = 1024
    }
}
