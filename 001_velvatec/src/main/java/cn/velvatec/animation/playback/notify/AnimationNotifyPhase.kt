/*
 * Four notify phases, each carrying its lowercase wire id.
 */
package cn.velvatec.animation.playback.notify

enum class AnimationNotifyPhase(val id: String) {
    POINT("point"),
    BEGIN("begin"),
    TICK("tick"),
    END("end"),
}
