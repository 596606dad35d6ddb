package cn.velvatec.input_mapping.runtime

import cn.velvatec.input_mapping.asset.InputTriggerType

/**
 * One mapped input as the runtime emits it: the resolved output tag, the trigger that fired, the
 * source time in System.nanoTime units, an increasing sequence number and the binding it came from.
 */
data class MappedInputResult(
    val outputTag: String,
    val trigger: InputTriggerType,
    val timeNanos: Long,
    val sequence: Long,
    val bindingId: String,
)
