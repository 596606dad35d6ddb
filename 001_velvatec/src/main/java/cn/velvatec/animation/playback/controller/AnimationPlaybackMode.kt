package cn.velvatec.animation.playback.controller

/**
 * 动画播放模式(目前唯一)。
 *
 * - [PARALLEL_GRAPH]: parallelGraph playback only.
 */
enum class AnimationPlaybackMode {
    /**
     * The only mode, so a when over this enum has a single branch.
     */
    PARALLEL_GRAPH,
}
