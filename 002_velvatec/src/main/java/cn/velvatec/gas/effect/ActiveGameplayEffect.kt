/*
 * Tracks one applied gameplay effect's remaining duration, period countdown and stack count.
 */
package cn.velvatec.gas.effect

data class ActiveGameplayEffect(
    val handle: GameplayEffectHandle,
    val spec: GameplayEffectSpec,
    var remainingTicks: Int,
    var periodRemainingTicks: Int = spec.periodTicks,
    var stackCount: Int = 1
)
