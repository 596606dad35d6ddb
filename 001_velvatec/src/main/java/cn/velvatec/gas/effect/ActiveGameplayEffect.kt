/*
 * Mutable runtime record of one applied effect: remaining duration, period countdown seeded from
 * the spec, stack count and modifier snapshots.
 */
package cn.velvatec.gas.effect

data class ActiveGameplayEffect(
    val handle: GameplayEffectHandle,
    val spec: GameplayEffectSpec,
    var remainingTicks: Int,
    var periodRemainingTicks: Int = spec.periodTicks,
    var stackCount: Int = 1,
    val modifierSnapshots: MutableList<GameplayEffectModifierSnapshot> = mutableListOf(),
)
