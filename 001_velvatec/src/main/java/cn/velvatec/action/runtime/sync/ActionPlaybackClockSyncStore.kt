/*
 * Caches on the client the newest playback anchor for each owner and source node pair, in a
 * concurrent map. accept stores an incoming anchor unless it is an older revision of the session
 * already held. latest returns an entry only while it is under 30 seconds old and matches the
 * caller's pack, action and request. Expired entries are dropped lazily, either when latest looks
 * one up or in a sweep once the map grows large.
 */
package cn.velvatec.action.runtime.sync

import cn.velvatec.action.runtime.playback.ActionPlaybackStatus
import cn.velvatec.action.runtime.playback.isAuthoritativeActionPlaybackToken
import cn.velvatec.action.runtime.playback.sameActionPlaybackRequest
import cn.velvatec.action.runtime.timeline.ActionPlaybackClockAnchorReceipt
import java.util.concurrent.ConcurrentHashMap

object ActionPlaybackClockSyncStore {
    private data class Key(
        val ownerId: String,
        val sourceNodeId: String,
    )

    /**
     * Thirty seconds expressed in nanoseconds.
     */
    private const val MAX_AGE_NANOS: Long = 30_000_000_000L
    private const val CLEANUP_THRESHOLD: Int = 256

    private val anchors = ConcurrentHashMap<Key, ActionPlaybackClockAnchorReceipt>()

    fun accept(payload: ActionPlaybackClockSyncPayload, clientGameTime: Long, nowNanoTime: Long) {
        // The sweep runs only once the map holds 256 or more entries; below that, expired entries
        // stay until latest touches them.
        if (anchors.size >= CLEANUP_THRESHOLD) {
            anchors.entries.removeIf { nowNanoTime - it.value.receivedNanoTime > MAX_AGE_NANOS }
        }
        val key = Key(payload.anchor.ownerId, payload.anchor.sourceNodeId)
        val received = ActionPlaybackClockAnchorReceipt(payload.anchor, clientGameTime, nowNanoTime)
        // A different session always replaces the stored anchor; within a session an older revision is ignored.
        anchors.compute(key) { _, current ->
            when {
                current == null -> received
                current.anchor.sessionId != payload.anchor.sessionId -> received
                // An equal revision also replaces, so a resent anchor refreshes its receive time.
                // With revision 5 stored, an incoming 4 is kept out and an incoming 5 replaces it.
                payload.anchor.revision >= current.anchor.revision -> received
                else -> current
            }
        }
    }

    fun latest(
        ownerId: String,
        sourceNodeId: String,
        packId: String,
        actionId: String,
        requestSequence: Long,
        requestToken: String,
        nowNanoTime: Long,
    ): ActionPlaybackClockAnchorReceipt? {
        val key = Key(ownerId, sourceNodeId)
        val received = anchors[key] ?: return null
        if (nowNanoTime - received.receivedNanoTime > MAX_AGE_NANOS) {
            // The two-argument remove deletes only if the entry is still this receipt, so a newer
            // anchor stored meanwhile by accept survives.
            anchors.remove(key, received)
            return null
        }
        val sameAsset = received.anchor.packId == packId && received.anchor.actionId == actionId
        val exactRequest = sameActionPlaybackRequest(
            received.anchor.requestSequence,
            received.anchor.requestToken,
            requestSequence,
            requestToken,
        )
        // An anchor with an authoritative token in PLAYING or PAUSED status is also returned when
        // the request sequence and token do not match.
        val authoritativeBootstrap = isAuthoritativeActionPlaybackToken(received.anchor.requestToken) &&
            (
                received.anchor.status == ActionPlaybackStatus.PLAYING ||
                    received.anchor.status == ActionPlaybackStatus.PAUSED
            )
        // The asset must match in both cases; otherwise the caller gets null.
        return received.takeIf { sameAsset && (exactRequest || authoritativeBootstrap) }
    }

    internal fun clear() {
        anchors.clear()
    }
}
