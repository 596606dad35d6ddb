/*
 * Lists the four phases that an AbilityLifecycleEvent can report for an activation.
 */
package cn.velvatec.gas.event

enum class AbilityLifecyclePhase {
    ACTIVATED,
    COMMITTED,
    CANCELLED,
    ENDED,
}
