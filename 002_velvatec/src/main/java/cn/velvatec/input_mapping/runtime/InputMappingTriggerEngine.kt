package cn.velvatec.input_mapping.runtime

import cn.velvatec.input_mapping.asset.InputDeviceType
import cn.velvatec.input_mapping.asset.InputMappingAsset
import cn.velvatec.input_mapping.asset.InputMappingBinding
import cn.velvatec.input_mapping.asset.InputModifiers
import cn.velvatec.input_mapping.asset.InputTriggerType

/**
 * Turns physical presses, releases and wheel steps into binding triggers. A binding matches an
 * input on the same device and key with the same modifiers as at the press (an order-independent
 * binding also matches when its modifiers are held at the release instead). PRESS fires on the
 * press, RELEASE on the release, TAP on a release before holdSeconds, HOLD once from tick when
 * the input has been held holdSeconds. A wheel step fires PRESS, TAP and RELEASE bindings of its
 * direction at once. While a key is held, the tags of its matching bindings count as active for
 * tag combinations.
 */
internal class InputMappingTriggerEngine(
    private val assetSource: () -> InputMappingAsset,
    private val traced: (InputMappingBinding, InputTriggerType, Long) -> Unit,
    private val trace: ((InputMappingDiagnostic) -> Unit)? = null,
    private val onMappedTagActivated: (InputMappingBinding, Long) -> Unit = { _, _ -> },
    private val onMappedTagDeactivated: (InputMappingBinding, Long) -> Unit = { _, _ -> },
    private val onMappedTagStateCleared: () -> Unit = {},
) {
    // This is the state of one held input. The HOLD ids in firedHolds make each HOLD fire once per
    // press; a new press starts with an empty set.
    private class Held(
        val modifiers: InputModifiers,
        val pressedAtNanos: Long,
        val bindings: List<InputMappingBinding>,
        val firedHolds: MutableSet<String> = mutableSetOf(),
    )

    // Insertion order makes tick visit held inputs in press order.
    private val held = linkedMapOf<PhysicalInput, Held>()

    @Synchronized
    fun press(input: PhysicalInput, modifiers: InputModifiers, timeNanos: Long) {
        // A second press without a release (a missed release event) restarts the hold.
        held.remove(input)?.let { previous -> previous.bindings.forEach { onMappedTagDeactivated(it, timeNanos) } }
        /**
         * Bindings are fixed at the press, so an asset change while the input is held does not
         * affect it. Order-independent bindings are kept whatever the modifiers and checked again
         * at release.
         */
        val bindings = bindingsFor(input).filter { it.modifiers == modifiers || it.orderIndependent }
        held[input] = Held(modifiers, timeNanos, bindings)
        /**
         * Tags go on for every kept binding, including ones that may never fire.
         */
        bindings.forEach { onMappedTagActivated(it, timeNanos) }
        /**
         * PRESS needs the exact modifiers even for an order-independent binding.
         */
        val emitted = bindings.filter { it.trigger == InputTriggerType.PRESS && it.modifiers == modifiers }
        emitted.forEach { traced(it, InputTriggerType.PRESS, timeNanos) }
        diagnose("press", input, modifiers, bindings, emitted.map { it.trigger }, null)
    }

    @Synchronized
    fun release(input: PhysicalInput, modifiers: InputModifiers, timeNanos: Long) {
        // A release with nothing held, such as after clear(), fires nothing.
        val state = held.remove(input)
        if (state == null) {
            diagnose("release", input, modifiers, emptyList(), emptyList(), null)
            return
        }
        val elapsedNanos = timeNanos - state.pressedAtNanos
        val emitted = mutableListOf<InputTriggerType>()
        state.bindings.forEach { binding ->
            val modifiersMatch = binding.modifiers == state.modifiers || binding.orderIndependent && binding.modifiers == modifiers
            if (!modifiersMatch) return@forEach
            val fire = when (binding.trigger) {
                InputTriggerType.RELEASE -> true
                // The comparison is strict. With holdSeconds 0.2, a release after 199 ms taps and
                // one after 200 ms does not.
                InputTriggerType.TAP -> elapsedNanos < holdNanos(binding)
                // PRESS already fired at the press; HOLD fires only from tick.
                InputTriggerType.PRESS, InputTriggerType.HOLD -> false
            }
            if (fire) {
                traced(binding, binding.trigger, timeNanos)
                emitted += binding.trigger
            }
        }
        // Tags go off for every binding held, whether it fired or not.
        state.bindings.forEach { onMappedTagDeactivated(it, timeNanos) }
        diagnose("release", input, modifiers, state.bindings, emitted, elapsedNanos / NANOS_PER_MILLI)
    }

    @Synchronized
    fun wheel(direction: Int, modifiers: InputModifiers, timeNanos: Long) {
        // Any positive direction maps to 1 and zero or below to -1.
        val input = PhysicalInput(InputDeviceType.MOUSE_WHEEL, if (direction > 0) 1 else -1)
        // A wheel step ignores orderIndependent, so the modifiers must match exactly.
        val bindings = bindingsFor(input).filter { it.modifiers == modifiers }
        // A step has no duration, so HOLD never fires. Each other binding has its tag switched on
        // and off around its trigger.
        val emitted = bindings.filter { it.trigger != InputTriggerType.HOLD }
        emitted.forEach { binding ->
            onMappedTagActivated(binding, timeNanos)
            traced(binding, binding.trigger, timeNanos)
            onMappedTagDeactivated(binding, timeNanos)
        }
        diagnose("wheel", input, modifiers, bindings, emitted.map { it.trigger }, null)
    }

    @Synchronized
    fun tick(timeNanos: Long) {
        held.forEach { (input, state) ->
            val elapsedNanos = timeNanos - state.pressedAtNanos
            // HOLD needs the press-time modifiers exactly; order-independence is not honoured
            // here.
            val due = state.bindings.filter { binding ->
                binding.trigger == InputTriggerType.HOLD &&
                    binding.modifiers == state.modifiers &&
                    binding.id !in state.firedHolds &&
                    elapsedNanos >= holdNanos(binding)
            }
            // An input with nothing due produces no diagnostic, so ticks do not trace on every
            // call.
            if (due.isEmpty()) return@forEach
            due.forEach { binding ->
                state.firedHolds += binding.id
                traced(binding, InputTriggerType.HOLD, timeNanos)
            }
            diagnose("hold", input, state.modifiers, state.bindings, due.map { it.trigger }, elapsedNanos / NANOS_PER_MILLI)
        }
    }

    /** Forgets every held input without firing anything, and clears the held tag state. */
    @Synchronized
    fun clear() {
        // With nothing held, the cleared callback is not called.
        if (held.isEmpty()) return
        // No per-binding deactivation runs; onMappedTagStateCleared stands in for all of them.
        held.clear()
        onMappedTagStateCleared()
    }

    // The asset is read on every call. A wheel binding matches by the sign of its key code, any
    // other binding by equal code.
    private fun bindingsFor(input: PhysicalInput): List<InputMappingBinding> =
        assetSource().bindings.filter { binding ->
            binding.enabled && binding.device == input.device && when (input.device) {
                // Any positive code is the up direction, zero and below the down direction.
                InputDeviceType.MOUSE_WHEEL -> (binding.keyCode > 0) == (input.keyCode > 0)
                else -> binding.keyCode == input.keyCode
            }
        }

    // The result is truncated to whole nanoseconds: 0.25 s gives 250_000_000.
    private fun holdNanos(binding: InputMappingBinding): Long =
        (binding.holdSeconds * NANOS_PER_SECOND).toLong()

    private fun diagnose(
        event: String,
        input: PhysicalInput,
        modifiers: InputModifiers,
        bindings: List<InputMappingBinding>,
        emitted: List<InputTriggerType>,
        elapsedMillis: Long?,
    ) {
        // Without a sink, no diagnostic is built.
        val sink = trace ?: return
        sink(
            InputMappingDiagnostic(
                event = event,
                input = input,
                modifiers = modifiers,
                availableTriggers = bindings.map { it.trigger }.distinct(),
                emittedTriggers = emitted,
                decision = when {
                    bindings.isEmpty() -> "no_binding"
                    // Bindings exist but none fired on this event, for example a TAP released too
                    // late or a HOLD not yet due.
                    emitted.isEmpty() -> "waiting"
                    else -> "emitted"
                },
                elapsedMillis = elapsedMillis,
            )
        )
    }

    private companion object {
        /**
         * This is a Double so that fractional holdSeconds survive the multiplication.
         */
        const val NANOS_PER_SECOND = 1_000_000_000.0
        const val NANOS_PER_MILLI = 1_000_000L
    }
}
