/*
 * Closed set of singleton playback events; being sealed, a `when` over them can be exhaustive
 * without else.
 */
package cn.velvatec.animation.playback.data

sealed class AnimationPlaybackEvent {
    object Start : AnimationPlaybackEvent()
    object Interrupted : AnimationPlaybackEvent()
    object Completed : AnimationPlaybackEvent()
    object End : AnimationPlaybackEvent()
    object Tick : AnimationPlaybackEvent()
}
