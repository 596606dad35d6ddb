/*
 * Applies damage and knockback to living targets chosen elsewhere and reports how many were
 * affected. applyDamage counts only the hits that hurt accepted and logs one trace line per call.
 * applyKnockback pushes each target along the vector from knockbackDirection and counts every
 * target.
 */
package cn.velvatec.gas.effect

import cn.velvatec.npc.DbeNpc
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * 能力系统通用战斗执行器。
 *
 * 只接收已经选出来的 LivingEntity 列表，负责把伤害和击退作用到这些目标上。
 */
object AbilityCombatEffects {

    private val logger = DbeNpc.logger("AbilityCombat")

    fun applyDamage(
        owner: Entity?,
        targets: List<LivingEntity>,
        amount: Float
    ): DamageResult {
        val ownerLiving = owner as? LivingEntity
        var hitCount = 0
        targets.forEach { target ->
            val source = ownerLiving?.damageSources()?.mobAttack(ownerLiving) ?: target.damageSources().magic()
            if (target.hurt(source, amount)) {
                hitCount++
            }
        }
        logger.info(
            "[AbilityDamageTrace] owner={} targets={} amount={} hitCount={}",
            owner?.id ?: "none",
            targets.map { it.id },
            amount,
            hitCount,
        )
        return DamageResult(hitCount)
    }

    fun applyKnockback(
        owner: Entity?,
        targets: List<LivingEntity>,
        strength: Double,
        direction: Vec3? = null
    ): KnockbackResult {
        targets.forEach { target ->
            val dir = knockbackDirection(owner, target, direction)
            target.push(dir.x * strength, dir.y * strength, dir.z * strength)
            // Flags the changed velocity so it is sent to clients.
            target.hurtMarked = true
        }
        return KnockbackResult(targets.size)
    }

    fun knockbackDirection(owner: Entity?, target: LivingEntity, explicitDirection: Vec3? = null): Vec3 {
        // An explicit direction wins, then the unit vector from owner to target, then the target's
        // look vector; e.g. owner at origin, target at (3,0,4) gives (0.6,0,0.8).
        return explicitDirection
            ?: owner?.let { target.position().subtract(it.position()).normalize() }
            ?: target.lookAngle
    }

    data class DamageResult(val hitCount: Int)
    data class KnockbackResult(val targetCount: Int)
}
