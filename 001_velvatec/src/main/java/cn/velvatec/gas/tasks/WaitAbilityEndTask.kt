/*
 * Passes the ENDED phase, the optional abilityId and onFinished unchanged to
 * WaitAbilityLifecycleTask.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.event.AbilityLifecyclePhase

class WaitAbilityEndTask(
    spec: AbilitySpec<*>,
    private val abilityId: String? = null,
    onFinished: (AbilityTaskResult) -> Unit,
) : WaitAbilityLifecycleTask(spec, AbilityLifecyclePhase.ENDED, abilityId, onFinished)
