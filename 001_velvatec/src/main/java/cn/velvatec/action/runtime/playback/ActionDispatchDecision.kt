package cn.velvatec.action.runtime.playback

/**
 * 动画派发决策：是否接受、原因，以及需要取消的旧实例。
 */
data class ActionDispatchDecision(
    val accepted: Boolean,
    val reason: String,
    val cancelTargets: Set<PlaybackInstanceId> = emptySet(),
)
