/*
 * Finishes when a matching input-release event arrives, or when the optional tick timeout held in
 * TimeoutCounter runs out. It works like the press-waiting task, but the match check is written
 * inline and accepts only released events. activate registers the listener and onDestroy removes
 * it.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.event.AbilityActivationId
import cn.velvatec.gas.event.AbilityInputEvent

class WaitInputReleasedTask(
    spec: AbilitySpec<*>,
    private val input: String,
    private val activationId: AbilityActivationId = AbilityActivationId.NONE,
    timeoutTicks: Int = -1,
    onFinished: (AbilityTaskResult) -> Unit
) : OneShotAbilityTask(spec, onFinished) {
    private val timeout = TimeoutCounter(timeoutTicks)
    private val listener: (AbilityInputEvent) -> Unit = { event ->
        if (!event.pressed &&
            (input.isBlank() || event.input == input) &&
            (activationId == AbilityActivationId.NONE || event.activationId == activationId)
        ) {
            // When the event has no payload, the result carries a map with just the input name.
            finish(AbilityTaskResult.completed(payload = event.payload ?: mapOf("input" to event.input)))
        }
    }

    override fun activate() {
        spec.asc.registerInputListener(listener)
        // A timeout that has already expired finishes the task during activate.
        if (timeout.expiredImmediately) finish(AbilityTaskResult.timeout())
    }

    override fun tick() {
        if (timeout.enabled && timeout.tick()) finish(AbilityTaskResult.timeout())
    }

    override fun onDestroy(ownerFinished: Boolean) {
        spec.asc.unregisterInputListener(listener)
    }
}
