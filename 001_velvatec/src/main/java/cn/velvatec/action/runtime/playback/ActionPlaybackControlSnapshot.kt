package cn.velvatec.action.runtime.playback

/**
 * What a registered control target reports about the action it controls: the ids captured at
 * registration, the playback sequence and request token of the current run, its status, position
 * and length, the section start times and the section at the cursor, and the last clock sync
 * applied.
 */
data class ActionPlaybackControlSnapshot(
    val packId: String,
    val actionId: String,
    val actionSequence: Long,
    val requestToken: String,
    val authoritative: Boolean,
    val status: ActionPlaybackStatus,
    val position: Double,
    val animationLength: Double,
    val sectionTimes: Map<String, Double>,
    val currentSectionName: String?,
    val clockSyncSessionId: Long,
    val clockDiscontinuityRevision: Long,
    val clockSectionJumpTargetTime: Double?,
    val slotId: String,
)
