package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec

/**
 * A task that finishes once: the first finish reports its result to onFinished and ends the task;
 * later calls are ignored.
 */
abstract class OneShotAbilityTask(
    spec: AbilitySpec<*>,
    private val onFinished: (AbilityTaskResult) -> Unit,
) : AbilityTaskWithFinish(spec) {
    private var reported = false

    protected fun finish(result: AbilityTaskResult) {
        // Also ignored when the task has already finished some other way.
        if (reported || isFinished) return
        // Set before the callback, so a finish triggered from inside onFinished is ignored.
        reported = true
        onFinished(result)
        end(false)
    }
}
