package cn.velvatec.gas.effect

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.tags.model.GameplayTag
import cn.velvatec.tags.rule.GameplayTagQuery

/** 平台无关 GE 定义。 */
data class GameplayEffectSpec(
    val id: String,
    val durationTicks: Int = 0,
    val periodTicks: Int = 0,
    val stackLimit: Int = 1,
    val grantedTags: Set<GameplayTag> = emptySet(),
    val blockedByTags: GameplayTagQuery = GameplayTagQuery.EMPTY,
    val modifiers: List<GameplayEffectModifier> = emptyList(),
    val source: AbilitySpec<*>? = null,
    val payload: Any? = null,
    /** Whether the effect drives the predict-IK (foot path) runtime of the owner's animation graph. */
    val usesPredictIkRuntime: Boolean = false,
) {
    /**
     * 表示当前 GE 是否为 instant（durationTicks 为 0）。
     */
    val instant: Boolean
        get() = durationTicks == 0
}
