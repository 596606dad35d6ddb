package cn.velvatec.action.runtime.playback

/**
 * Identifies one graph evaluation frame: the physics tick, the graph's lifecycle frame, and a
 * generation that tells apart calls made when no lifecycle frame is known.
 */
data class ActionPlaybackFrameKey(
    val physicsTick: Long,
    val graphLifecycleFrame: Long,
    val fallbackGeneration: Long = 0L,
)
