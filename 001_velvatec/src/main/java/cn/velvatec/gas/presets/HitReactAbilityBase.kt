package cn.velvatec.gas.presets

import cn.velvatec.tags.model.GameplayTag

/**
 * 命中反馈能力基类。
 *
 * 默认锁定移动，并附加受击反馈标签。
 */
abstract class HitReactAbilityBase : AnimationAbilityBase() {

    /** 受击期间默认不允许主动移动。 */
    override val lockMovement: Boolean = true

    /** 为受击能力附加统一标签。 */
    override val abilityTags: Set<GameplayTag>
        get() = super.abilityTags + GameplayTag("state.combat.hit_react")
}
