package cn.velvatec.gas.effect

/** 平台无关数值变化结果。 */
data class GameplayEffectModifierSnapshot(
    val attribute: AbilityAttributeId,
    val previousValue: Double
)
