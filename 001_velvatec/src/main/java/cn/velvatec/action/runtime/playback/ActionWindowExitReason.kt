/*
 * Names why an action window ended, as held in ActionWindowEvent.exitReason.
 */
package cn.velvatec.action.runtime.playback

enum class ActionWindowExitReason {
    NATURAL,
    SEEK,
    ACTION_JUMP,
    INTERRUPT,
    STOP,
    LOOP_BOUNDARY,
    GRAPH_REQUEST,
}
