package cn.velvatec.gas.effect

/** An effect applied to an owner and still running: the active gameplay effect under its graph-side name. */
typealias GasEffectInstance = ActiveGameplayEffect
