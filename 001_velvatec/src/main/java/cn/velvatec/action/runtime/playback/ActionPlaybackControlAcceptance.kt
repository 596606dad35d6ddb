package cn.velvatec.action.runtime.playback

/**
 * A control target's answer to a play request it accepted: the playback sequence and request token
 * of the new run, and where and how it now plays.
 */
data class ActionPlaybackControlAcceptance(
    val accepted: Boolean,
    val actionSequence: Long,
    val requestToken: String,
    val position: Double,
    val status: ActionPlaybackStatus,
)
