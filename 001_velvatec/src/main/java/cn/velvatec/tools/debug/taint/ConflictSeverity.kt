/*
 * Three severity levels, declared from lowest to highest.
 */
package cn.velvatec.tools.debug.taint

enum class ConflictSeverity {
    LOW,
    MEDIUM,
    HIGH
}
