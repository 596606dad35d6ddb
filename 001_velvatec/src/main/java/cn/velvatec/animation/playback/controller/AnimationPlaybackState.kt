package cn.velvatec.animation.playback.controller

/**
 * 动画生命周期分为四个部分 : 待命, 入场, 工作, 退场.
 */
enum class AnimationPlaybackState {

    /** 待机. */
    IDLE,

    /** 入场. */
    ENTER,

    /** 工作. */
    WORK,

    /** 退场. */
    EXIT

}
