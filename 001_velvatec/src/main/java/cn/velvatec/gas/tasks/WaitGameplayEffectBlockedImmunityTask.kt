/*
 * Waits for a BLOCKED_IMMUNITY gameplay effect event, optionally for one effect id only, and
 * finishes with that event as its payload.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.event.GameplayEffectEventType

class WaitGameplayEffectBlockedImmunityTask(
    spec: AbilitySpec<*>,
    private val effectId: String? = null,
    onFinished: (AbilityTaskResult) -> Unit
) : WaitGameplayEffectEventTask(spec, GameplayEffectEventType.BLOCKED_IMMUNITY, effectId, onFinished)
