package cn.velvatec.gas.presets

import cn.velvatec.gas.ability.AbilityInstancingPolicy
import cn.velvatec.gas.ability.AbilityType

/**
 * 跳跃能力类型
 * 
 * - InstancingPolicy: INSTANCED_PER_ACTOR
 */
val jumpAbilityType: AbilityType<JumpAbility> = AbilityType(AbilityInstancingPolicy.INSTANCED_PER_ACTOR) { JumpAbility() }
