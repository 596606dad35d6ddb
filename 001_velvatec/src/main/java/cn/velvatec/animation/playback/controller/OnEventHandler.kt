/*
 * Wraps a lambda over a playback instance and event, delegating Function2 invocation to it.
 */
package cn.velvatec.animation.playback.controller

import cn.velvatec.animation.playback.data.AnimationPlaybackEvent

internal class OnEventHandler(
    private val handler: (AnimationPlaybackInstance, AnimationPlaybackEvent) -> Unit,
) : Function2<AnimationPlaybackInstance, AnimationPlaybackEvent, Unit> by handler
