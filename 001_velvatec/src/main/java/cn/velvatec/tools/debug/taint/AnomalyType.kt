/*
 * Enumerates four anomaly kinds, from cross-thread writes to unexpected callers.
 */
package cn.velvatec.tools.debug.taint

enum class AnomalyType {
    CROSS_THREAD_WRITE,
    VALUE_OSCILLATION,
    RAPID_CHANGE,
    UNEXPECTED_CALLER
}
