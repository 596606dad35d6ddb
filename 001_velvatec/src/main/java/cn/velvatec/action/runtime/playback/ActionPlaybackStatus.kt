package cn.velvatec.action.runtime.playback

/**
 * Where a playback session stands: READY before its first step, PLAYING or PAUSED while it runs,
 * and COMPLETED or INTERRUPTED once it has ended. The order is written into sync payloads by
 * ordinal, so it stays fixed.
 */
enum class ActionPlaybackStatus {
    /**
     * A new status goes after INTERRUPTED, so existing ordinals keep their meaning.
     */
    READY,
    PLAYING,
    PAUSED,
    COMPLETED,
    INTERRUPTED
}
