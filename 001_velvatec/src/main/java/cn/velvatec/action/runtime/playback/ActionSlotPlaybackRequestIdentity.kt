/*
 * Pairs a playback request id with its sequence number.
 */
package cn.velvatec.action.runtime.playback

data class ActionSlotPlaybackRequestIdentity(
    val requestId: String,
    val sequence: Long
)
