/*
 * Listens for gameplay effect events on the ability's component and finishes with the first event
 * whose type matches and, if effectId is set, whose spec id matches. activate registers the
 * listener and onDestroy removes that same instance.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.event.GameplayEffectEvent
import cn.velvatec.gas.event.GameplayEffectEventType

open class WaitGameplayEffectEventTask(
    spec: AbilitySpec<*>,
    private val eventType: GameplayEffectEventType,
    private val effectId: String?,
    onFinished: (AbilityTaskResult) -> Unit
) : OneShotAbilityTask(spec, onFinished) {
    private val listener: (GameplayEffectEvent) -> Unit = { event ->
        if (event.type == eventType && (effectId == null || event.spec?.id == effectId)) {
            finish(AbilityTaskResult.completed(payload = event))
        }
    }

    override fun activate() {
        spec.asc.registerEffectListener(listener)
    }

    override fun onDestroy(ownerFinished: Boolean) {
        spec.asc.unregisterEffectListener(listener)
    }
}
