package cn.velvatec.animation.playback.controller

import cn.velvatec.animation.playback.sync.AnimationSyncGroupLogic
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerPosition
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerTickRecord
import cn.velvatec.animation.playback.sync.AnimationSyncPassedMarker

/**
 * Holds the controller's per-sync-group memory between ticks, kept in a private data class so each
 * group's last evaluated state can be compared on the next update. Every field starts empty, null
 * or INVALID, and the reason code starts as "not_evaluated", so a group that has never been
 * evaluated is distinguishable from one that has.
 */
class AnimationPlaybackController {
    // Records the last values seen by a sync group at runtime.
    private data class SyncGroupRuntimeState(
        var lastLeader: AnimationPlaybackInstance? = null,
        var lastSourceId: String? = null,
        var lastSourceTime: Float? = null,
        var lastNormalizedTime: Float = 0f,
        var lastSyncMode: AnimationSyncGroupLogic.SyncMode = AnimationSyncGroupLogic.SyncMode.LENGTH,
        var lastValidMarkers: Set<String> = emptySet(),
        var lastMarkerPosition: AnimationSyncMarkerPosition? = null,
        var lastMarkerTickRecord: AnimationSyncMarkerTickRecord = AnimationSyncMarkerTickRecord(),
        var lastMarkerSyncStartPosition: AnimationSyncMarkerPosition = AnimationSyncMarkerPosition.INVALID,
        var lastMarkerSyncEndPosition: AnimationSyncMarkerPosition = AnimationSyncMarkerPosition.INVALID,
        var lastMarkersPassedThisTick: List<AnimationSyncPassedMarker> = emptyList(),
        var lastNotifyFollowers: Set<AnimationPlaybackInstance> = emptySet(),
        var lastExcludedExclusiveLeaders: Set<AnimationPlaybackInstance> = emptySet(),
        var lastReasonCode: String = "not_evaluated"
    )
}
