/*
 * Animation ability base for turning in place: it locks both movement and rotation and adds a
 * turn-in-place tag to the inherited ability tags.
 */
package cn.velvatec.gas.presets

import cn.velvatec.tags.model.GameplayTag

/**
 * 原地转身
 */
abstract class TurnInPlaceAbilityBase: AnimationAbilityBase() {
    override val lockMovement: Boolean
        get() = true
    override val lockRotation: Boolean
        get() = true

    override val abilityTags: Set<GameplayTag>
        get() = super.abilityTags + GameplayTag("state.rotation.turn_in_place")
}
