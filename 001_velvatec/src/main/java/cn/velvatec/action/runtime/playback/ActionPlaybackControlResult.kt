package cn.velvatec.action.runtime.playback

/**
 * Outcome of a playback control request: whether it was accepted, the failure when it was not,
 * and the action and section it was aimed at.
 */
data class ActionPlaybackControlResult(
    val accepted: Boolean,
    val failure: ActionPlaybackControlFailure,
    val actionId: String = "",
    val sectionName: String = "",
)
