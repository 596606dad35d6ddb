package cn.velvatec.gas.ability

/**
 * An entity that holds abilities: its ability system component, set when it joins a level, and
 * the hooks through which the component mirrors granting, activation and ending to the other
 * side.
 */
interface AbilityHost {
    /**
     * Mirroring depends on this component; the hooks below pass handles that identify specs on the
     * other side.
     */
    var abilitySystemComponent: AbilitySystemComponent

    fun syncGiveAbility(spec: AbilitySpec<*>)

    fun syncClearAbility(handle: AbilityHandle)

    fun syncTryActivateAbility(handle: AbilityHandle, context: ActivationContext)

    fun syncCancelAbility(handle: AbilityHandle)

    fun syncEndAbility(handle: AbilityHandle)

    fun syncEndAllAbilities()
}
