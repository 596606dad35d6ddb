/*
 * Records a press or release of a named input, with activationId defaulting to NONE and payload to
 * null.
 */
package cn.velvatec.gas.event

data class AbilityInputEvent(
    val input: String,
    val pressed: Boolean,
    val activationId: AbilityActivationId = AbilityActivationId.NONE,
    val payload: Any? = null,
)
