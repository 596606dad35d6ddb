/*
 * Result of a tag check: accepted flag, reason text, and playback instances to cancel.
 */
package cn.velvatec.action.tag

import cn.velvatec.action.runtime.playback.PlaybackInstanceId

data class ActionTagEvaluation(
    val accepted: Boolean,
    val reason: String,
    val cancelTargets: Set<PlaybackInstanceId> = emptySet(),
)
