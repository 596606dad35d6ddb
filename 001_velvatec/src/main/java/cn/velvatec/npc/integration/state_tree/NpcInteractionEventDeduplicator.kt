/*
 * Decides whether an NPC interaction should be broadcast by keeping the last interaction for each
 * player, NPC and hand. A call of a different kind that arrives 0 to tolerance ticks after the
 * stored one is suppressed and clears the entry. Any other call replaces the entry, and the map is
 * then trimmed from its oldest end.
 */
package cn.velvatec.npc.integration.state_tree

import java.util.UUID

/**
 * Suppresses the second event of a pair when the same player, NPC and hand produce one
 * interaction of each kind within the paired-event tick tolerance.
 */
class NpcInteractionEventDeduplicator(
    private val pairedEventTickTolerance: Long = 1L,
    private val maxEntries: Int = 256
) {
    /**
     * A negative tolerance or a non-positive cap throws IllegalArgumentException at construction.
     */
    init {
        require(pairedEventTickTolerance >= 0L)
        require(maxEntries > 0)
    }

    private data class InteractionKey(
        val playerId: UUID,
        val npcId: UUID,
        val hand: String
    )

    private data class RecentInteraction(
        val eventKind: NpcInteractionEventKind,
        val gameTick: Long
    )

    /**
     * Insertion order doubles as recency order because keys are removed before being put again.
     */
    private val recentInteractions = linkedMapOf<InteractionKey, RecentInteraction>()

    @Synchronized
    fun shouldBroadcast(
        playerId: UUID,
        npcId: UUID,
        hand: String,
        gameTick: Long,
        eventKind: NpcInteractionEventKind
    ): Boolean {
        val key = InteractionKey(playerId, npcId, hand)
        val previous = recentInteractions[key]
        val elapsedTicks = previous?.gameTick?.let { gameTick - it }
        /**
         * With tolerance 1, ENTITY at tick 10 followed by ENTITY_SPECIFIC at tick 11 gives an
         * elapsed value of 1, so it is dropped. A repeat of the same kind, a tick of 12, or a
         * negative elapsed value is broadcast.
         */
        if (previous != null && previous.eventKind != eventKind && elapsedTicks != null && elapsedTicks in 0..pairedEventTickTolerance) {
            recentInteractions.remove(key)
            return false
        }

        /**
         * Removing first moves the key to the newest end; a plain put would keep its old position.
         */
        recentInteractions.remove(key)
        recentInteractions[key] = RecentInteraction(eventKind, gameTick)
        trimOldestEntries()
        return true
    }

    private fun trimOldestEntries() {
        // Evicts the least recently updated key until at most maxEntries remain.
        while (recentInteractions.size > maxEntries) {
            val iterator = recentInteractions.entries.iterator()
            if (!iterator.hasNext()) {
                return
            }
            iterator.next()
            iterator.remove()
        }
    }
}
