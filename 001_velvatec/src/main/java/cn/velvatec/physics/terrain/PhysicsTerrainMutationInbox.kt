package cn.velvatec.physics.terrain

import net.minecraft.core.BlockPos
import net.minecraft.core.SectionPos

/**
 * Block changes waiting to wake the bodies near them, merged per section. At most
 * [maxPendingSections] sections wait; a change to a further section is dropped. Thread-safe.
 */
class PhysicsTerrainMutationInbox(private val maxPendingSections: Int) {
    data class Stats(
        val received: Long,
        val merged: Long,
        val dropped: Long,
        val pendingSections: Int,
    )

    /**
     * Insertion order is the waiting order. A merge replaces the value but keeps the section's
     * place, so snapshot returns the oldest sections first.
     */
    private val pending = LinkedHashMap<Long, PhysicsTerrainPendingMutation>()
    private var received = 0L
    private var merged = 0L
    private var dropped = 0L

    @Synchronized
    fun enqueue(mutation: PhysicsTerrainMutation) {
        received++
        val pos = mutation.pos
        val key = SectionPos.asLong(pos.x shr 4, pos.y shr 4, pos.z shr 4)
        val existing = pending[key]
        // A section that is already waiting absorbs the change even when the inbox is full; only
        // new sections are dropped.
        if (existing != null) {
            merged++
            pending[key] = existing.copy(
                minPos = BlockPos(minOf(existing.minPos.x, pos.x), minOf(existing.minPos.y, pos.y), minOf(existing.minPos.z, pos.z)),
                maxPos = BlockPos(maxOf(existing.maxPos.x, pos.x), maxOf(existing.maxPos.y, pos.y), maxOf(existing.maxPos.z, pos.z)),
                latestSequence = maxOf(existing.latestSequence, mutation.sequence),
                mutationCount = existing.mutationCount + 1,
            )
            return
        }
        if (pending.size >= maxPendingSections) {
            dropped++
            return
        }
        // A first change starts a one-block box with a count of 1.
        pending[key] = PhysicsTerrainPendingMutation(key, pos, pos, mutation.sequence, 1)
    }

    /** The oldest [budget] waiting sections, left in the inbox until acknowledged. */
    @Synchronized
    fun snapshot(budget: Int): List<PhysicsTerrainPendingMutation> = pending.values.take(budget.coerceAtLeast(0))

    /** Removes the section, unless it changed again after [mutation] was taken. */
    @Synchronized
    fun acknowledge(mutation: PhysicsTerrainPendingMutation) {
        val current = pending[mutation.sectionKey] ?: return
        // A newer sequence means the section changed after the snapshot, so it stays waiting and
        // that change is not lost.
        if (current.latestSequence <= mutation.latestSequence) {
            pending.remove(mutation.sectionKey)
        }
    }

    @Synchronized
    fun stats(): Stats = Stats(received, merged, dropped, pending.size)

    @Synchronized
    fun clear() {
        // The counters are kept; only the waiting sections are dropped.
        pending.clear()
    }
}
