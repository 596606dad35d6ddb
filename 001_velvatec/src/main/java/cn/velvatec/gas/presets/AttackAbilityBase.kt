package cn.velvatec.gas.presets

/** Base of the attack presets; they run as animation abilities. */
abstract class AttackAbilityBase : AnimationAbilityBase()
