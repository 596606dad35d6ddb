package cn.velvatec.gas.event

/**
 * Compared by value, so any id built with the same number equals it.
 */
data class AbilityActivationId(val value: Long) {
    companion object {
        /**
         * Default identifier (value 0) used when no activation id is given.
         */
        val NONE = AbilityActivationId(0L)
    }
}
