package cn.velvatec.action.runtime.playback

/**
 * A consistent view of one playback instance: its id and action, the step it last produced, and
 * the action's blend weight at that step's position (at the full length once it has ended).
 */
data class ActionPlaybackInstanceSnapshot(
    val instanceId: PlaybackInstanceId,
    val assetId: String,
    val step: ActionPlaybackStep,
    val blendWeight: Double,
)
