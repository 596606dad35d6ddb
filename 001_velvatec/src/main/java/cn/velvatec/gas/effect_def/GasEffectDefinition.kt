package cn.velvatec.gas.effect_def

import cn.velvatec.gas.effect.GameplayEffectSpec

/** The definition an effect is applied from: the gameplay effect spec under its graph-side name. */
typealias GasEffectDefinition = GameplayEffectSpec
