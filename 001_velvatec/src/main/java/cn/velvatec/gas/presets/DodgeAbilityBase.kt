package cn.velvatec.gas.presets

import cn.velvatec.tags.model.GameplayTag

/**
 * 闪避能力基类。
 *
 * 默认锁定移动与朝向，并附加闪避中标签。
 */
abstract class DodgeAbilityBase : AnimationAbilityBase() {

    /** 闪避默认锁定移动。 */
    override val lockMovement: Boolean = true

    /** 闪避默认锁定朝向。 */
    override val lockRotation: Boolean = true

    /** 为所有闪避能力统一附加“正在闪避”标签。 */
    override val abilityTags: Set<GameplayTag>
        get() = super.abilityTags + GameplayTag("state.movement.dodging")
}
