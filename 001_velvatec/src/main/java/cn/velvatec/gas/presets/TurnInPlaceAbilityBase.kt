package cn.velvatec.gas.presets

import cn.velvatec.gas.tag.GameplayTag

/**
 * 原地转身
 */
abstract class TurnInPlaceAbilityBase: AnimationAbilityBase() {
    /**
     * Both locks are forced on for every turn-in-place subclass.
     */
    override val lockMovement: Boolean
        get() = true
    override val lockRotation: Boolean
        get() = true

    override fun getAbilityTags(): Set<GameplayTag> {
        // Adds to the parent tags rather than replacing them.
        return super.getAbilityTags() + GameplayTag("state.rotation.turn_in_place")
    }
}
