package cn.velvatec.action.runtime.playback

/**
 * Something a playback step produced at an animation time within a playback cycle: a window
 * event, a marker passed, or a playback signal.
 */
sealed interface ActionRuntimeEvent {
    /**
     * Equal times in different cycles are different moments, so events compare by cycle as well as
     * time.
     */
    val time: Double
    val cycle: Long
}
