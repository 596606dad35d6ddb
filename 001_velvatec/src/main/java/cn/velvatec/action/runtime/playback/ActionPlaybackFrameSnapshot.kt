package cn.velvatec.action.runtime.playback

/**
 * What one graph evaluation frame saw of a playback instance: the frame's key, the instance
 * snapshot, and whether this call advanced the playback (false when the frame's cached step was
 * returned again).
 */
data class ActionPlaybackFrameSnapshot(
    val frameKey: ActionPlaybackFrameKey,
    val instance: ActionPlaybackInstanceSnapshot,
    val advanced: Boolean,
)
