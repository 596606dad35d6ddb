/*
 * Carries a named message for one activation id, with an optional payload that defaults to null.
 */
package cn.velvatec.gas.event

data class AbilityNetworkSyncEvent(
    val name: String,
    val activationId: AbilityActivationId,
    val payload: Any? = null,
)
