/*
 * Counts consecutive failures in an atomic counter, which a success or reset sets back to zero,
 * and says after each failure whether a restart is still allowed.
 */
package cn.velvatec.physics.level

import java.util.concurrent.atomic.AtomicInteger

/** Tracks consecutive failures so a crash cannot restart forever. */
class PhysicsLevelCrashRecoveryTracker(
    private val maxConsecutiveCrashes: Int = 3,
) {
    init {
        require(maxConsecutiveCrashes > 0) { "maxConsecutiveCrashes must be positive" }
    }

    private val consecutiveCrashes = AtomicInteger()

    val count: Int
        get() = consecutiveCrashes.get()

    /**
     * The default max is 3. The first two failures return true, and the third and every later one
     * return false until the count is zeroed.
     */
    fun recordFailureAndShouldRestart(): Boolean =
        consecutiveCrashes.incrementAndGet() < maxConsecutiveCrashes

    fun recordSuccess() {
        consecutiveCrashes.set(0)
    }

    fun reset() {
        consecutiveCrashes.set(0)
    }
}
