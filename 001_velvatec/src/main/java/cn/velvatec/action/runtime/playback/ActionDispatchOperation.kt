/*
 * Lists the dispatch operation kinds: starting or replacing an action, section moves, and time
 * jumps.
 */
package cn.velvatec.action.runtime.playback

/**
 * 动画派发的操作类型。
 */
enum class ActionDispatchOperation {
    ACTION_START,
    ACTION_REPLACE,
    SECTION_ENTER,
    SECTION_JUMP,
    SECTION_ROUTE,
    TIME_JUMP,
}
