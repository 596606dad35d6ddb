package cn.velvatec.gas.ability

/**
 * 激活前校验。
 */
interface ValidatableActivationContext {
    /**
     * 校验给定 spec 是否允许激活。
     */
    fun validate(spec: AbilitySpec<*>): Boolean
}
