/*
 * Waits for ability events with a tag and forwards each one to onSignal as a completed result.
 * With oneTriggered set, it ends after the first event. An optional tick countdown signals a
 * timeout and ends the task. A blank tag path cancels the task at once, before any listener is
 * registered. The listener is added in activate and removed in onDestroy.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.event.AbilityEvent
import cn.velvatec.tags.model.GameplayTag

open class WaitGameplayEventAbilityTask(
    spec: AbilitySpec<*>,
    private val tag: GameplayTag,
    private val oneTriggered: Boolean = true,
    timeoutTicks: Int = -1,
    private val onSignal: (AbilityTaskResult) -> Unit
) : AbilityTask(spec) {
    // A negative value disables the timeout.
    private var remainingTicks = timeoutTicks
    private var signalled = false
    private val listener: (AbilityEvent) -> Unit = { event ->
        signal(AbilityTaskResult.completed(event))
        if (oneTriggered) end(false)
    }

    override fun activate() {
        if (tag.path.isBlank()) {
            signal(AbilityTaskResult.cancelled("empty_tag"))
            end(false)
            return
        }
        spec.asc.registerListener(tag, spec, listener)
        // A zero timeout fires right after the listener is registered, without waiting for a tick.
        if (remainingTicks == 0) {
            signal(AbilityTaskResult.timeout())
            end(false)
        }
    }

    override fun tick() {
        if (isFinished || remainingTicks < 0) return
        // With timeoutTicks 3, the third tick brings the count to 0 and the task times out.
        remainingTicks--
        if (remainingTicks <= 0) {
            signal(AbilityTaskResult.timeout())
            end(false)
        }
    }

    override fun onDestroy(ownerFinished: Boolean) {
        spec.asc.unregisterListener(tag, spec, listener)
    }

    private fun signal(result: AbilityTaskResult) {
        // In one-shot mode only the first result reaches onSignal, so a later event or timeout is
        // dropped. In repeat mode every call passes through.
        if (oneTriggered && signalled) return
        if (oneTriggered) signalled = true
        onSignal(result)
    }
}
