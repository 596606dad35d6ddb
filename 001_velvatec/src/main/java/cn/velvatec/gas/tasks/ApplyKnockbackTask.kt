/*
 * One-shot task that knocks back the given targets on activate, then finishes at once with
 * target_count in the payload.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.effect.AbilityCombatEffects
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

class ApplyKnockbackTask(
    spec: AbilitySpec<*>,
    private val targets: List<LivingEntity>,
    private val strength: Double,
    private val direction: Vec3? = null,
    onFinished: (AbilityTaskResult) -> Unit,
) : OneShotAbilityTask(spec, onFinished) {

    override fun activate() {
        // A non-Entity owner becomes null here, and a null direction is passed through unchanged
        // for applyKnockback to handle.
        val result = AbilityCombatEffects.applyKnockback(spec.asc.owner as? Entity, targets, strength, direction)
        finish(AbilityTaskResult.completed(payload = mapOf("target_count" to result.targetCount)))
    }
}
