/*
 * Fires onRepeat on a fixed tick interval, passing the running count, and completes after maxCount
 * repeats; a maxCount of zero or less repeats until ended elsewhere.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec

class RepeatTask(
    spec: AbilitySpec<*>,
    private val intervalTicks: Int,
    private val maxCount: Int,
    private val onRepeat: (Int) -> Unit,
    onFinished: (AbilityTaskResult) -> Unit,
) : OneShotAbilityTask(spec, onFinished) {
    /**
     * An interval below 1 is raised to 1, so it fires every tick; with interval 3 and maxCount 2
     * it fires on ticks 3 and 6.
     */
    private var ticks = intervalTicks.coerceAtLeast(1)
    private var count = 0

    override fun tick() {
        ticks--
        if (ticks > 0) return
        count++
        onRepeat(count)
        if (maxCount > 0 && count >= maxCount) {
            finish(AbilityTaskResult.completed(payload = mapOf("count" to count)))
        } else {
            ticks = intervalTicks.coerceAtLeast(1)
        }
    }
}
