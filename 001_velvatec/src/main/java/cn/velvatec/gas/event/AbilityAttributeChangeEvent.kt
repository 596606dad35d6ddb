/*
 * Records one attribute's change from oldValue to newValue; source stays null unless an effect
 * handle is given.
 */
package cn.velvatec.gas.event

import cn.velvatec.gas.effect.AbilityAttributeId
import cn.velvatec.gas.effect.GameplayEffectHandle

data class AbilityAttributeChangeEvent(
    val attribute: AbilityAttributeId,
    val oldValue: Double,
    val newValue: Double,
    val source: GameplayEffectHandle? = null,
)
