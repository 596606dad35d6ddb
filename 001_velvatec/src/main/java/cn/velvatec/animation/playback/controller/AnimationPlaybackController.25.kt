package cn.velvatec.animation.playback.controller

import cn.velvatec.animation.playback.sync.AnimationSyncGroupLogic

class AnimationPlaybackController {
    /**
     * Starts in PREVIEW mode until changed.
     */
    private var mode: AnimationPlaybackMode = AnimationPlaybackMode.PREVIEW

    private data class SyncGroupTimeHoldState(
        val time: Float,
        val holdFrames: Int,
    )

    /**
     * Captures a sync group's phase state: leader, valid marker names, sync mode and normalized
     * time, grouped as one value.
     */
    private data class SyncPhaseSnapshot(
        val leader: AnimationSyncGroupLogic.SyncMember,
        val validMarkers: Set<String>,
        val syncMode: AnimationSyncGroupLogic.SyncMode,
        val normalizedTime: Float,
    )
}
