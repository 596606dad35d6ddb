package cn.velvatec.gas.presets

import cn.velvatec.gas.ability.Ability
import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.ability.ActivationContext
import cn.velvatec.tags.model.GameplayTag

/**
 * Base of the animation-driven presets: whether the ability locks movement and rotation while it
 * runs, and the tags its owner holds while it is active (added on activation, removed when it ends).
 */
abstract class AnimationAbilityBase : Ability() {

    open val lockMovement: Boolean = false

    open val lockRotation: Boolean = false

    /**
     * Read at both activation and end; removal matches only if an override returns the same set
     * both times.
     */
    open val abilityTags: Set<GameplayTag>
        get() = emptySet()

    override fun activate(spec: AbilitySpec<*>, context: ActivationContext) {
        // Each tag is rebuilt from its path, and end builds it the same way, so removal matches
        // what was added.
        abilityTags.forEach { tag -> spec.asc.addDynamicTag(spec, cn.velvatec.tags.model.GameplayTag(tag.path)) }
    }

    override fun end(spec: AbilitySpec<*>, wasCancelled: Boolean) {
        abilityTags.forEach { tag -> spec.asc.removeDynamicTag(spec, cn.velvatec.tags.model.GameplayTag(tag.path)) }
    }
}
