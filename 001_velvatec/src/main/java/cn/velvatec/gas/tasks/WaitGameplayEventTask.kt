/*
 * Registers a listener for ability events with the given tag in activate and passes each event to
 * onEvent. With oneTriggered set, it ends after the first event; otherwise it keeps listening
 * until it is ended. onDestroy unregisters the listener.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.event.AbilityEvent
import cn.velvatec.tags.model.GameplayTag

class WaitGameplayEventTask(
    spec: AbilitySpec<*>,
    private val tag: GameplayTag,
    private val oneTriggered: Boolean = true,
    private val onEvent: (AbilityEvent) -> Unit
) : AbilityTask(spec) {
    private val listener: (AbilityEvent) -> Unit = { event ->
        onEvent(event)
        if (oneTriggered) end(false)
    }

    override fun activate() {
        spec.asc.registerListener(tag, spec, listener)
    }

    override fun onDestroy(ownerFinished: Boolean) {
        spec.asc.unregisterListener(tag, spec, listener)
    }
}
