package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.event.AbilityInputEvent
import cn.velvatec.gas.event.AbilityTagChangeEvent
import cn.velvatec.tags.model.GameplayTag

/**
 * Waits for the next combo input inside a combo window. The window is open while the open tag is
 * present (also when it already is at activation) and closes when the close tag is added or the
 * open tag removed. A press of comboInput (blank: any input) inside the window completes the task;
 * the window closing first cancels it; a negative timeoutTicks never times out.
 */
class WaitComboWindowTask(
    ability: AbilitySpec<*>,
    private val comboInput: String,
    private val openTag: GameplayTag,
    private val closeTag: GameplayTag,
    timeoutTicks: Int = -1,
    onFinished: (AbilityTaskResult) -> Unit,
) : OneShotAbilityTask(ability, onFinished) {
    private val timeout = TimeoutCounter(timeoutTicks)
    private var windowOpen = false

    private val tagListener: (AbilityTagChangeEvent) -> Unit = { event ->
        when {
            // The open tag always takes this branch first, even when the window is already open.
            event.added && event.tag.matches(openTag) -> windowOpen = true
            // Close events before the window has opened are ignored.
            windowOpen && (event.added && event.tag.matches(closeTag) || event.removed && event.tag.matches(openTag)) ->
                finish(AbilityTaskResult.cancelled("combo_window_closed"))
        }
    }

    private val inputListener: (AbilityInputEvent) -> Unit = { event ->
        if (windowOpen && event.pressed && (comboInput.isBlank() || event.input == comboInput)) {
            // Without an event payload, the result carries a map holding only the input name.
            finish(AbilityTaskResult.completed(payload = event.payload ?: mapOf("input" to event.input)))
        }
    }

    override fun activate() {
        spec.asc.registerTagListener(tagListener)
        spec.asc.registerInputListener(inputListener)
        // The current tags are read after registering, so windowOpen reflects the latest state.
        windowOpen = spec.asc.hasTag(openTag) && !spec.asc.hasTag(closeTag)
        // A timeout that has already run out finishes the task at activation, before any tick.
        if (timeout.expiredImmediately) finish(AbilityTaskResult.timeout())
    }

    override fun tick() {
        if (timeout.enabled && timeout.tick()) finish(AbilityTaskResult.timeout())
    }

    override fun onDestroy(ownerFinished: Boolean) {
        spec.asc.unregisterTagListener(tagListener)
        spec.asc.unregisterInputListener(inputListener)
    }
}
