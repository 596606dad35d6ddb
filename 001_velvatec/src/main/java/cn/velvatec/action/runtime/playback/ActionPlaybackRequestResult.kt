/*
 * Outcome of a playback request: the instance and session it targets, the steps interrupted and
 * started, and a created flag.
 */
package cn.velvatec.action.runtime.playback

data class ActionPlaybackRequestResult(
    val instanceId: PlaybackInstanceId,
    val session: ActionPlaybackSession,
    val interruptedStep: ActionPlaybackStep?,
    val startedStep: ActionPlaybackStep?,
    val created: Boolean
)
