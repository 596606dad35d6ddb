/*
 * Passes the ACTIVATED phase, the optional abilityId and onFinished unchanged to
 * WaitAbilityLifecycleTask.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.event.AbilityLifecyclePhase

class WaitAbilityActivateTask(
    spec: AbilitySpec<*>,
    private val abilityId: String? = null,
    onFinished: (AbilityTaskResult) -> Unit,
) : WaitAbilityLifecycleTask(spec, AbilityLifecyclePhase.ACTIVATED, abilityId, onFinished)
