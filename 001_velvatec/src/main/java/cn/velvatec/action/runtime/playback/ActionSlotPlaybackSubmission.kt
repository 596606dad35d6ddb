package cn.velvatec.action.runtime.playback

/**
 * Outcome of submitting a slot playback request: on success the accepted request and its id, on
 * failure the reason code.
 */
data class ActionSlotPlaybackSubmission(
    val success: Boolean,
    val requestId: String?,
    val failureReason: String?,
    val request: ActionSlotPlaybackRequest? = null,
)
