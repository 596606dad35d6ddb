package cn.velvatec.action.runtime.playback

/**
 * The clock sync a controlled action had last applied, observed before a section jump: the sync
 * session, its discontinuity revision and the section jump target time it carried. A predicted
 * jump compares it with the current state to tell whether the authority has jumped since.
 */
data class ActionSectionJumpSyncState(
    val sessionId: Long,
    val discontinuityRevision: Long,
    val sectionJumpTargetTime: Double?,
)
