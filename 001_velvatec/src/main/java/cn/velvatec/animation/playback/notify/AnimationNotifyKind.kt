/*
 * Separates instant point notifies from state notifies that span begin, tick and end.
 */
package cn.velvatec.animation.playback.notify

enum class AnimationNotifyKind {
    POINT,
    STATE,
}
