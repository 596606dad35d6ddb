package cn.velvatec.action.runtime.playback

/**
 * A playback signal (started, paused, looped, ...) at an animation time within a cycle.
 */
data class ActionPlaybackEvent(
    val signal: ActionPlaybackSignal,
    override val time: Double,
    override val cycle: Long,
) : ActionRuntimeEvent
