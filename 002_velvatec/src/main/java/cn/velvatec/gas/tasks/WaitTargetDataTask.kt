/*
 * Polls a provider for target data, first in activate and then on every tick, finishing with the
 * data as payload once it is non-null. Otherwise a counter built from timeoutTicks can end the
 * task with a timeout result.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.target.AbilityTargetData
import cn.velvatec.gas.ability.AbilitySpec

/**
 * 等待目标数据出现。
 */
class WaitTargetDataTask(
    spec: AbilitySpec<*>,
    private val provider: () -> AbilityTargetData?,
    timeoutTicks: Int = -1,
    onFinished: (AbilityTaskResult) -> Unit
) : OneShotAbilityTask(spec, onFinished) {

    /**
     * In activate only expiredImmediately is consulted, and in tick the counter advances only
     * while enabled.
     */
    private val timeout = TimeoutCounter(timeoutTicks)

    override fun activate() {
        val data = provider()

        if (data != null) {
            finish(
                AbilityTaskResult.completed(payload = data)
            )
            // Returning here keeps a found result from also being reported as a timeout.
            return
        }

        if (timeout.expiredImmediately) {
            finish(
                AbilityTaskResult.timeout()
            )
        }
    }

    override fun tick() {
        val data = provider()

        if (data != null) {
            finish(
                AbilityTaskResult.completed(payload = data)
            )
            return
        }

        // Data is polled before the counter on each tick, so data arriving on the expiring tick
        // still wins.
        if (timeout.enabled && timeout.tick()) {
            finish(
                AbilityTaskResult.timeout()
            )
        }
    }
}
