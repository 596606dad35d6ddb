/*
 * Finishes when a matching input-press event arrives, or when the optional tick timeout held in
 * TimeoutCounter runs out. The input listener is registered in activate and removed in onDestroy,
 * and tick drives the countdown only while the timeout is enabled.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.event.AbilityActivationId
import cn.velvatec.gas.event.AbilityInputEvent

class WaitInputPressedTask(
    spec: AbilitySpec<*>,
    private val input: String,
    private val activationId: AbilityActivationId = AbilityActivationId.NONE,
    timeoutTicks: Int = -1,
    onFinished: (AbilityTaskResult) -> Unit
) : OneShotAbilityTask(spec, onFinished) {
    private val timeout = TimeoutCounter(timeoutTicks)
    private val listener: (AbilityInputEvent) -> Unit = { event ->
        if (matches(event, pressed = true)) {
            // When the event has no payload, the result carries a map with just the input name.
            finish(AbilityTaskResult.completed(payload = event.payload ?: mapOf("input" to event.input)))
        }
    }

    override fun activate() {
        spec.asc.registerInputListener(listener)
        // A timeout that has already expired finishes the task during activate itself.
        if (timeout.expiredImmediately) finish(AbilityTaskResult.timeout())
    }

    override fun tick() {
        if (timeout.enabled && timeout.tick()) finish(AbilityTaskResult.timeout())
    }

    override fun onDestroy(ownerFinished: Boolean) {
        spec.asc.unregisterInputListener(listener)
    }

    private fun matches(event: AbilityInputEvent, pressed: Boolean): Boolean {
        if (event.pressed != pressed) return false
        // A blank input accepts any input name.
        if (input.isNotBlank() && event.input != input) return false
        // NONE accepts events from any activation.
        if (activationId != AbilityActivationId.NONE && event.activationId != activationId) return false
        return true
    }
}
