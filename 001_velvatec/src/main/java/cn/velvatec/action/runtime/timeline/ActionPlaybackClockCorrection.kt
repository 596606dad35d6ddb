package cn.velvatec.action.runtime.timeline

import cn.velvatec.action.runtime.playback.ActionPlaybackStatus

/** Result of one clock correction step: the clock state to apply and how it was reached. */
data class ActionPlaybackClockCorrection(
    val position: Double,
    val cycle: Long,
    val status: ActionPlaybackStatus,
    val playRate: Double,
    val mode: ActionPlaybackClockCorrectionMode,
    val errorSeconds: Double,
    val advanceScale: Double = 1.0,
    val loopCycle: Long = cycle
)
