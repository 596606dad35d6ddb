package cn.velvatec.action.runtime.timeline

import cn.velvatec.action.runtime.playback.ActionPlaybackMode
import cn.velvatec.action.runtime.playback.ActionPlaybackStatus

/**
 * The server's playback clock of one action session at one game tick: which session and request
 * it belongs to, where playback stood (position in seconds, animation cycle, loop count), how it
 * runs (status, rate, length, mode), and the pending section-jump target if any. Clients project
 * it forward to follow the server's clock.
 */
data class ActionPlaybackClockAnchor(
    val sessionId: Long,
    val revision: Long,
    val ownerId: String,
    val packId: String,
    val actionId: String,
    val sourceNodeId: String,
    val requestSequence: Long,
    val requestToken: String,
    val serverGameTime: Long,
    val position: Double,
    val cycle: Long,
    val status: ActionPlaybackStatus,
    val playRate: Double,
    val animationLength: Double,
    val mode: ActionPlaybackMode,
    val discontinuityRevision: Long,
    val sectionJumpTargetTime: Double?,
    val loopCycle: Long,
)
