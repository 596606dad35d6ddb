/*
 * Playback modes: ONCE completes at the animation end, LOOP wraps back to zero.
 */
package cn.velvatec.action.runtime.playback

enum class ActionPlaybackMode {
    ONCE,
    LOOP
}
