/*
 * One forward cursor span, from and to within one cycle, as a session's advance records it.
 */
package cn.velvatec.action.runtime.playback

data class ActionPlaybackRange(
    val from: Double,
    val to: Double,
    val cycle: Long
)
