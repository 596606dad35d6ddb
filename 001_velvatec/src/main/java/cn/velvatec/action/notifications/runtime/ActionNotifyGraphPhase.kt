package cn.velvatec.action.notifications.runtime

/**
 * Where a window's notify graph runs within the window: on entering it, on each update while
 * inside, and on leaving it.
 */
enum class ActionNotifyGraphPhase {
    ENTER,
    UPDATE,
    /**
     * The frame documents exitReason for this phase only.
     */
    EXIT,
}
