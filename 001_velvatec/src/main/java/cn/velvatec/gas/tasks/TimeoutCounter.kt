/*
 * Counts ticks down: a negative start disables it, 0 expires at once, and n makes the nth tick
 * return true.
 */
package cn.velvatec.gas.tasks

internal class TimeoutCounter(
    private var remainingTicks: Int,
) {
    val enabled: Boolean get() = remainingTicks >= 0
    val expiredImmediately: Boolean get() = remainingTicks == 0

    fun tick(): Boolean {
        if (remainingTicks < 0) return false
        remainingTicks--
        return remainingTicks <= 0
    }
}
