package cn.velvatec.gas.effect

/** 平台无关数值修改描述。 */
data class GameplayEffectModifier(
    val attribute: AbilityAttributeId,
    val op: GameplayEffectModifierOp,
    val magnitude: Double
)
