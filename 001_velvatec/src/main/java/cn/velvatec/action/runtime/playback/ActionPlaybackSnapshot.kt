package cn.velvatec.action.runtime.playback

import java.util.UUID

/**
 * The state of a playback session after a step: its status, the position within the animation,
 * the cycle (how many times playback has wrapped, counting jumps back) and the loop cycle (how many
 * full loops completed), the play rate and mode, the animation length and the windows now open.
 */
data class ActionPlaybackSnapshot(
    val status: ActionPlaybackStatus,
    val position: Double,
    val cycle: Long,
    val loopCycle: Long,
    val playRate: Double,
    val mode: ActionPlaybackMode,
    val animationLength: Double,
    val activeWindowIds: Set<UUID> = emptySet(),
)
