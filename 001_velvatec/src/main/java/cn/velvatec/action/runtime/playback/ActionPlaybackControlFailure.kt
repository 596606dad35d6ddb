package cn.velvatec.action.runtime.playback

/**
 * Why a playback control request (a section jump, a section query) was refused; NONE when it was
 * accepted.
 */
enum class ActionPlaybackControlFailure {
    NONE,
    /** No owner was given, or it has no registered control target. */
    OWNER_UNAVAILABLE,
    /** No registered control target plays the requested pack and action. */
    ACTION_NOT_PLAYING,
    /** The playing action has no section with the requested name. */
    SECTION_NOT_FOUND,
    /** The playback has ended or the baseline it was predicted from no longer holds. */
    STALE_PLAYBACK,
    /** The control target refused the request. */
    REJECTED,
}
