package cn.velvatec.action.runtime.timeline

import cn.velvatec.action.runtime.playback.ActionPlaybackStatus

/** Target clock position used by one smoothed correction frame. */
data class ActionPlaybackClockTarget(
    val position: Double,
    val cycle: Long,
    val status: ActionPlaybackStatus,
    val playRate: Double,
    val loopCycle: Long = cycle
)
