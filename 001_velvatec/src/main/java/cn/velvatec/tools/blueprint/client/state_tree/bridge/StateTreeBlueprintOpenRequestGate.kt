package cn.velvatec.tools.blueprint.client.state_tree.bridge

import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import java.util.concurrent.atomic.AtomicLong

/**
 * Validates responses for one explicit blueprint open request.
 *
 * A manual open supersedes every earlier request.
 */
class StateTreeBlueprintOpenRequestGate(
    private val nextRequestId: () -> Long = { IDS.incrementAndGet() }
) {
    // startedAtNanos defaults to the time of construction and is not used by this gate.
    data class PendingRequest(
        val requestId: Long,
        val treeId: String,
        val elementKind: StateTreeEditorElementKind? = null,
        val elementId: String = "",
        val mergeElementBinding: Boolean = false,
        val startedAtNanos: Long = System.nanoTime()
    )

    private var pending: PendingRequest? = null

    // Element opens set mergeElementBinding; sub-graph opens leave kind, id and merge at their
    // defaults.
    fun beginElement(treeId: String, elementKind: StateTreeEditorElementKind, elementId: String): Long =
        nextRequestId().also { id ->
            pending = PendingRequest(
                requestId = id,
                treeId = treeId,
                elementKind = elementKind,
                elementId = elementId,
                mergeElementBinding = true
            )
        }

    fun beginSubGraph(treeId: String): Long =
        nextRequestId().also { id ->
            pending = PendingRequest(requestId = id, treeId = treeId)
        }

    fun invalidate() { pending = null }

    fun consume(requestId: Long, responseTreeId: String, currentTreeId: String): PendingRequest? {
        val active = pending ?: return null
        // Non-positive ids never match, and the default counter starts at 1.
        if (requestId <= 0L || requestId != active.requestId) return null
        // Only the newest request may be tried.  A stale response must never
        // consume a mailbox entry that belongs to a later manual open.
        pending = null
        // A matching id clears the entry even when the tree ids differ, so a response for a tree
        // that was switched away is dropped and cannot be retried.
        return active.takeIf { responseTreeId == it.treeId && currentTreeId == it.treeId }
    }

    private companion object {
        /**
         * The counter is shared by all gates, so ids stay unique across editor instances.
         */
        val IDS = AtomicLong()
    }
}
