/*
 * One-shot task that applies a gameplay effect through spec.asc on activate and finishes at once,
 * reporting the new handle's id or a cancellation.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.effect.GameplayEffectHandle
import cn.velvatec.gas.effect.GameplayEffectSpec

class ApplyGameplayEffectTask(
    spec: AbilitySpec<*>,
    private val effect: GameplayEffectSpec,
    onFinished: (AbilityTaskResult) -> Unit,
) : OneShotAbilityTask(spec, onFinished) {

    override fun activate() {
        val handle = spec.asc.applyGameplayEffect(effect)
        // A NONE handle is reported as cancelled with reason blocked_immunity; the return stops a
        // second finish with a completed result.
        if (handle == GameplayEffectHandle.NONE) {
            finish(AbilityTaskResult.cancelled("blocked_immunity"))
            return
        }
        finish(AbilityTaskResult.completed(payload = mapOf("effect_handle" to handle.id)))
    }
}
