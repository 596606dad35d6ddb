package cn.velvatec.input_mapping.runtime

import cn.velvatec.input_mapping.asset.InputModifiers
import cn.velvatec.input_mapping.asset.InputTriggerType

/**
 * What the trigger engine made of one physical event: the event kind (press, release, wheel,
 * hold), the input and modifiers, the triggers bound to it, the triggers it emitted, the decision
 * and, for releases and holds, how long the input had been held.
 */
data class InputMappingDiagnostic(
    val event: String,
    val input: PhysicalInput,
    val modifiers: InputModifiers,
    val availableTriggers: List<InputTriggerType>,
    val emittedTriggers: List<InputTriggerType>,
    val decision: String,
    val elapsedMillis: Long? = null,
)
