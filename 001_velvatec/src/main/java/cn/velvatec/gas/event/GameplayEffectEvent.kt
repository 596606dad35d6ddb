package cn.velvatec.gas.event

import cn.velvatec.gas.effect.ActiveGameplayEffect
import cn.velvatec.gas.effect.GameplayEffectHandle
import cn.velvatec.gas.effect.GameplayEffectSpec

/**
 * GameplayEffect 事件 DTO。
 */
data class GameplayEffectEvent(
    val type: GameplayEffectEventType,
    val effect: ActiveGameplayEffect? = null,
    val spec: GameplayEffectSpec? = effect?.spec,
    val handle: GameplayEffectHandle? = effect?.handle,
    val oldStackCount: Int = 0,
    val newStackCount: Int = effect?.stackCount ?: 0,
    val reason: String = "",
)
