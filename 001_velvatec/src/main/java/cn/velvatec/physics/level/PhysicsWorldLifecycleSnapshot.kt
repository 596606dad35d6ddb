package cn.velvatec.physics.level

/**
 * Lifecycle bookkeeping for a physics world.
 */
data class PhysicsWorldLifecycleSnapshot(
    /** Number of physics objects added to the world. */
    val added: Long,
    /** Number of physics objects removed from the world. */
    val removed: Long,
    /** Objects still live in the world. */
    val live: Int
) {
    val expectedLive: Long get() = added - removed

    /**
     * Counters are accounted when they are non-negative, no more objects were
     * removed than added, and the live count matches added minus removed.
     */
    val accounted: Boolean
        get() = added >= 0 && removed >= 0 && removed <= added && expectedLive == live.toLong()

    /**
     * Requires accounting first, so live 0 with added 5, removed 3 is not drained.
     */
    val drained: Boolean
        get() = accounted && live == 0

    val reason: String
        get() = when {
            // The first failing check names the reason, so a negative counter is reported before
            // an excess removal or a mismatch; with no failure and live 0 the result is
            // "balanced".
            added < 0 || removed < 0 || live < 0 -> "negative_counter"
            removed > added -> "removed_exceeds_added"
            expectedLive != live.toLong() -> "live_count_mismatch"
            live > 0 -> "live_objects_remaining"
            else -> "balanced"
        }
}
