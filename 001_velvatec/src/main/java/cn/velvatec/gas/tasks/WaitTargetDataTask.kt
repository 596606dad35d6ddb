/*
 * Asks the provider for target data at activation and then every tick. It completes with the first
 * non-null result as payload, or ends with a timeout once the enabled counter expires.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.target.AbilityTargetData

/**
 * 等待目标数据。
 *
 * 设计：
 * - 优先立即检查 [provider]
 * - 后续 tick 重试，直到出现结果或超时/取消
 */
public class WaitTargetDataTask(
    spec: AbilitySpec<*>,
    private val provider: () -> AbilityTargetData?,
    timeoutTicks: Int = -1,
    onFinished: (AbilityTaskResult) -> Unit
) : OneShotAbilityTask(spec, onFinished) {
    private val timeout = TimeoutCounter(timeoutTicks)

    override fun activate() {
        val td = provider()
        if (td != null) {
            finish(AbilityTaskResult.completed(payload = td))
            return
        }
        // Activation does not tick the counter and only checks expiredImmediately, so counting
        // starts with the first tick.
        if (timeout.expiredImmediately) finish(AbilityTaskResult.timeout())
    }

    override fun tick() {
        val td = provider()
        if (td != null) {
            finish(AbilityTaskResult.completed(payload = td))
            return
        }
        if (timeout.enabled && timeout.tick()) finish(AbilityTaskResult.timeout())
    }
}
