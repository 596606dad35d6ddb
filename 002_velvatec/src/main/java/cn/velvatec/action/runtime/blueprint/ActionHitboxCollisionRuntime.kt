/*
 * Stores hitbox collision bookkeeping inside a caller-owned mutable map: an event queue, a queue
 * of commit callbacks, a cancellation flag and the set of event keys already seen. Every public
 * entry point locks on that map. Producers call enqueue; consumers drain events and then run the
 * commits. Cancel stops pending and running commits, and reset also clears the flag and the
 * deduplication history.
 */
package cn.velvatec.action.runtime.blueprint

import cn.velvatec.gas.hitbox.HitboxWindowRuntime
import java.util.concurrent.atomic.AtomicBoolean

object ActionHitboxCollisionRuntime {
    private const val EVENTS_KEY = "action_hitbox_collision_events"
    private const val COMMITS_KEY = "action_hitbox_collision_commits"
    private const val CANCELLED_KEY = "action_hitbox_collision_cancelled"
    private const val SEEN_EVENTS_KEY = "action_hitbox_collision_seen_events"

    @JvmStatic
    fun reset(state: MutableMap<String, Any>): Unit = synchronized(state) {
        (state[CANCELLED_KEY] as? AtomicBoolean)?.set(true)
        state.remove(EVENTS_KEY)
        state.remove(COMMITS_KEY)
        state.remove(CANCELLED_KEY)
        state.remove(SEEN_EVENTS_KEY)
    }

    @JvmStatic
    @JvmOverloads
    fun enqueue(
        state: MutableMap<String, Any>,
        events: List<ActionHitboxCollisionEvent>,
        commit: Runnable?,
        deduplicate: Boolean = true
    ): Unit = synchronized(state) {
        // Once cancelled, the flag stays true until reset, so both the events and the commit are
        // dropped.
        if (isCancelled(state)) return
        val acceptedEvents = if (deduplicate) {
            val seen = seenEvents(state)
            // Set.add returns false for a known key, so a repeat of the same object type, other
            // entity and other window is accepted only once until reset, even across drains.
            events.filter { seen.add(it.eventKey()) }
        } else {
            // Events queued without deduplication are not recorded as seen, so they do not block
            // later deduplicated ones.
            events
        }
        eventQueue(state).addAll(acceptedEvents)
        // The commit is still queued when every event was filtered out as a duplicate.
        commit?.let { commitQueue(state).add(it) }
    }

    @JvmStatic
    fun drainEvents(state: MutableMap<String, Any>): List<ActionHitboxCollisionEvent> = synchronized(state) {
        val drained = eventQueueOrNull(state)?.toList().orEmpty()
        state.remove(EVENTS_KEY)
        drained
    }

    @JvmStatic
    fun cancel(state: MutableMap<String, Any>): Unit = synchronized(state) {
        // Unlike reset, this keeps the flag and the seen keys, so the state stays cancelled.
        cancellation(state).set(true)
        state.remove(EVENTS_KEY)
        state.remove(COMMITS_KEY)
    }

    @JvmStatic
    fun commit(state: MutableMap<String, Any>) {
        // The Runnable runs outside the lock.
        takeCommit(state).run()
    }

    fun takeCommit(state: MutableMap<String, Any>): Runnable = synchronized(state) {
        // Commits are copied and removed together, so each queued commit goes to at most one
        // takeCommit.
        val commits = commitQueueOrNull(state)?.toList().orEmpty()
        state.remove(COMMITS_KEY)
        val cancelled = cancellation(state)
        return Runnable {
            commits.forEach {
                // This check runs before each commit, so a cancel during the run stops the rest.
                if (cancelled.get()) return@forEach
                it.run()
            }
        }
    }

    @JvmStatic
    fun isCancelled(state: Map<String, Any>): Boolean = synchronized(state) {
        (state[CANCELLED_KEY] as? AtomicBoolean)?.get() ?: false
    }

    private fun cancellation(state: MutableMap<String, Any>): AtomicBoolean {
        return state.getOrPut(CANCELLED_KEY) { AtomicBoolean() } as AtomicBoolean
    }

    @Suppress("UNCHECKED_CAST")
    private fun eventQueue(state: MutableMap<String, Any>): MutableList<ActionHitboxCollisionEvent> {
        return state.getOrPut(EVENTS_KEY) { mutableListOf<ActionHitboxCollisionEvent>() }
            as MutableList<ActionHitboxCollisionEvent>
    }

    @Suppress("UNCHECKED_CAST")
    private fun eventQueueOrNull(state: Map<String, Any>): MutableList<ActionHitboxCollisionEvent>? {
        return state[EVENTS_KEY] as? MutableList<ActionHitboxCollisionEvent>
    }

    @Suppress("UNCHECKED_CAST")
    private fun commitQueue(state: MutableMap<String, Any>): MutableList<Runnable> {
        return state.getOrPut(COMMITS_KEY) { mutableListOf<Runnable>() } as MutableList<Runnable>
    }

    @Suppress("UNCHECKED_CAST")
    private fun commitQueueOrNull(state: Map<String, Any>): MutableList<Runnable>? {
        return state[COMMITS_KEY] as? MutableList<Runnable>
    }

    @Suppress("UNCHECKED_CAST")
    private fun seenEvents(state: MutableMap<String, Any>): MutableSet<CollisionEventKey> {
        return state.getOrPut(SEEN_EVENTS_KEY) { linkedSetOf<CollisionEventKey>() }
            as MutableSet<CollisionEventKey>
    }

    /**
     * Position and fields are left out of the key, so the same hit reported at another spot still
     * counts as a duplicate.
     */
    private fun ActionHitboxCollisionEvent.eventKey(): CollisionEventKey {
        return CollisionEventKey(objectType, otherEntityId, otherWindow)
    }

    private data class CollisionEventKey(
        val objectType: HitboxWindowRuntime.CollisionObjectType,
        val otherEntityId: Int,
        val otherWindow: HitboxWindowRuntime.WindowKey?
    )
}
