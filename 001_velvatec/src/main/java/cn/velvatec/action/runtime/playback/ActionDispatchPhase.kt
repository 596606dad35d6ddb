/*
 * Names three dispatch phases; their ordinals follow declaration order: preparation, request,
 * execution.
 */
package cn.velvatec.action.runtime.playback

/**
 * 动画播放的派发阶段。
 */
enum class ActionDispatchPhase {
    PREPARATION,

    REQUEST,

    EXECUTION,
}
