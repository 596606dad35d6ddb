package cn.velvatec.action.runtime.playback

/**
 * What one playback step produced: the snapshot after it, the events in the order they happened,
 * and the animation ranges it moved through, each within a single cycle.
 */
data class ActionPlaybackStep(
    val snapshot: ActionPlaybackSnapshot,
    val events: List<ActionRuntimeEvent> = emptyList(),
    val traversedRanges: List<ActionPlaybackRange> = emptyList(),
)
