package cn.velvatec.gas.ability

/**
 * 从 [AbilitySpec] 与 [ActivationContext] 创建 [AbilityType]。
 */
fun interface AbilityTypeSerializer<A : Ability> {
    /**
     * Builds the type for one spec, given the context it is activated with.
     */
    fun create(spec: AbilitySpec<A>, context: ActivationContext): AbilityType<A>
}
