/*
 * Pairs a notify dispatch event with its dispatch context in one value.
 */
package cn.velvatec.animation.playback.notify

data class ServerAnimationNotifyEmission(
    val event: AnimationNotifyDispatchEvent,
    val context: AnimationNotifyDispatchContext,
)
