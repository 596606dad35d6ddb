package cn.velvatec.gas.ability

/**
 * INSTANCED_PER_ACTOR keeps one ability instance per spec, which cannot be activated again while
 * active; INSTANCED_PER_EXECUTION creates a new instance for each activation.
 */
enum class AbilityInstancingPolicy {
    /**
     * Every activation of the spec reuses this one instance.
     */
    INSTANCED_PER_ACTOR,
    INSTANCED_PER_EXECUTION
}
