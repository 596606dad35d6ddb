/*
 * Base for tasks that report results through signal, once or repeatedly.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec

abstract class RepeatingSignalAbilityTask(
    spec: AbilitySpec<*>,
    private val triggerOnce: Boolean,
    private val onFinished: (AbilityTaskResult) -> Unit,
) : AbilityTask(spec) {
    private var signalled = false

    protected fun signal(result: AbilityTaskResult) {
        // With triggerOnce, later signals are dropped and the task ends after the first; otherwise
        // every signal reaches onFinished.
        if (triggerOnce && signalled) return
        if (triggerOnce) signalled = true
        onFinished(result)
        if (triggerOnce) end(false)
    }
}
