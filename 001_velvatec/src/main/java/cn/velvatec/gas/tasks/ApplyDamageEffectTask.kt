/*
 * One-shot task that damages the given targets on activate, passing the ability's owner as source
 * when it is an Entity, then finishes at once with hit_count in the payload.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.effect.AbilityCombatEffects
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity

class ApplyDamageEffectTask(
    spec: AbilitySpec<*>,
    private val targets: List<LivingEntity>,
    private val amount: Float,
    onFinished: (AbilityTaskResult) -> Unit,
) : OneShotAbilityTask(spec, onFinished) {

    override fun activate() {
        // The safe cast yields null when the owner is not an Entity.
        val result = AbilityCombatEffects.applyDamage(spec.asc.owner as? Entity, targets, amount)
        finish(AbilityTaskResult.completed(payload = mapOf("hit_count" to result.hitCount)))
    }
}
