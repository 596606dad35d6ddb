/*
 * Polls a caller-supplied overlap predicate every tick, completing on a hit and otherwise counting
 * toward the optional timeout.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec

/**
 * 等待重叠/命中条件：由调用方提供 overlap 判定与可选 payload。
 */
public class WaitOverlapTask(
    spec: AbilitySpec<*>,
    private val overlaps: () -> Boolean,
    timeoutTicks: Int = -1,
    private val payloadProvider: () -> Any? = { null },
    onFinished: (AbilityTaskResult) -> Unit
) : OneShotAbilityTask(spec, onFinished) {
    private val timeout = TimeoutCounter(timeoutTicks)

    override fun tick() {
        if (overlaps()) {
            // When the provider returns null, the payload falls back to a map holding overlap set
            // to true.
            val p = payloadProvider() ?: mapOf("overlap" to true)
            finish(AbilityTaskResult.completed(payload = p))
            return
        }
        if (timeout.enabled && timeout.tick()) finish(AbilityTaskResult.timeout())
    }
}
