/*
 * Ties a lifecycle phase to the spec, ability and activation id it concerns; context defaults to
 * null and wasCancelled to false.
 */
package cn.velvatec.gas.event

import cn.velvatec.gas.ability.Ability
import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.ability.ActivationContext

data class AbilityLifecycleEvent(
    val phase: AbilityLifecyclePhase,
    val spec: AbilitySpec<*>,
    val ability: Ability,
    val activationId: AbilityActivationId,
    val context: ActivationContext? = null,
    val wasCancelled: Boolean = false,
)
