/*
 * Signals carried by playback events to mark start, pause, resume, jumps, loops and endings.
 */
package cn.velvatec.action.runtime.playback

enum class ActionPlaybackSignal {
    STARTED,
    RESUMED,
    PAUSED,
    SEEKED,
    JUMPED,
    LOOPED,
    COMPLETED,
    INTERRUPTED,
    STOPPED
}
