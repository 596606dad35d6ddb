/*
 * Holds the cooldown arithmetic for the attack-prepare goal. A last tick of Long.MIN_VALUE means
 * nothing has been emitted yet, so the next allowed tick is Long.MIN_VALUE and every current tick
 * counts as elapsed.
 */
@file:JvmName("AttackPrepareEventGoalKt")

package cn.velvatec.npc.ai.goal.combat

import cn.velvatec.npc.entity.data.config.NpcCombatConfig

internal fun normalizeAttackPrepareIntervalTicks(ticks: Int): Int =
    NpcCombatConfig.normalizeBaseMeleeIntervalTicks(ticks)

internal fun nextAttackPrepareAllowedTick(
    lastAttackPrepareTick: Long,
    attackIntervalTicks: Int,
): Long {
    if (lastAttackPrepareTick == Long.MIN_VALUE) return Long.MIN_VALUE
    return lastAttackPrepareTick + normalizeAttackPrepareIntervalTicks(attackIntervalTicks)
}

internal fun isAttackPrepareIntervalElapsed(
    currentTick: Long,
    lastAttackPrepareTick: Long,
    attackIntervalTicks: Int,
): Boolean {
    return currentTick >= nextAttackPrepareAllowedTick(lastAttackPrepareTick, attackIntervalTicks)
}
