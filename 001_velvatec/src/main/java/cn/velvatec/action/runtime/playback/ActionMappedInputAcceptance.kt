package cn.velvatec.action.runtime.playback

/**
 * A mapped input taken by an input window of a running action: the playback instance and its
 * action and slot, the window's priority and the input's sequence number.
 */
data class ActionMappedInputAcceptance(
    val instanceId: PlaybackInstanceId,
    val actionId: String,
    val slotId: String,
    val priority: Int,
    val sequence: Long,
)
