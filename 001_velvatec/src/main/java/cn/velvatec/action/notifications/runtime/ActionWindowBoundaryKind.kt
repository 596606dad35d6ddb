/*
 * Tells leaving a window apart from entering one.
 */
package cn.velvatec.action.notifications.runtime

/**
 * EXIT's order (0) is lower than ENTER's (1), so ordering by it puts exits first.
 */
enum class ActionWindowBoundaryKind(val order: Int) {
    EXIT(0),
    ENTER(1)
}
