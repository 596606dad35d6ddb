package cn.velvatec.action.runtime.playback

/**
 * 当前 section 查询结果。
 */
data class ActionCurrentSectionResult(
    val accepted: Boolean,
    val failure: ActionPlaybackControlFailure,
    val actionId: String,
    val sectionName: String = "",
)
