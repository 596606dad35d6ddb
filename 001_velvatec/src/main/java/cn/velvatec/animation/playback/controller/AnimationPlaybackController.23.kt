package cn.velvatec.animation.playback.controller

import cn.velvatec.animation.playback.sync.AnimationSyncGroupLogic
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerPosition
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerTickRecord
import cn.velvatec.animation.playback.sync.AnimationSyncPassedMarker
import java.util.concurrent.ConcurrentHashMap

class AnimationPlaybackController internal constructor(
    private val provider: ResourceProvider,
    /**
     * 模型绑定 ID
     */
    private val bindingId: String
) : AnimationGuiTransitionTarget
{
    // Assigned after construction; reading it before assignment throws
    // UninitializedPropertyAccessException.
    private lateinit var mode: AnimationPlaybackMode
    // Defaults to a no-op so events can be sent before a listener is set.
    private var onEvent: (AnimationPlaybackEvent) -> Unit = {}
    // Concurrent map, so lookups by name can run while another thread adds or removes instances;
    // the plain lists below have no such guarantee.
    private val instances = ConcurrentHashMap<String, AnimationPlaybackInstance>()
    private val partConstraints = ArrayList<AnimationPartConstraintRule>()
    private val orderedInstances = ArrayList<AnimationPlaybackInstance>()

    private var lastContinuousAdvanceInstances: List<AnimationPlaybackInstance> = emptyList()
    private var lastExactTickInstances: List<AnimationPlaybackInstance> = emptyList()

    private var syncGroups: List<AnimationSyncGroup> = emptyList()
    private val lastKnownSourceTimes = HashMap<String, Float>()
    private val lastKnownSourceIds = HashMap<String, String>()
    private val syncGroupRuntimeStates = HashMap<String, SyncGroupRuntimeState>()
    // Zero until the first phase computation, so the first elapsed time is measured from zero.
    private var lastPhaseComputeTime: Float = 0f
    private var lastDebugInfoList: List<SyncGroupDebugInfo> = emptyList()

    // Each member name maps to a single group, so a member listed in two groups keeps only the
    // last one stored.
    private val memberToGroup = HashMap<String, AnimationSyncGroup>()
    // Starts at -1 so the first snapshot version compared against it never matches and the derived
    // caches are rebuilt once.
    private var lastSnapshotVersion: Int = -1
    private val markerPosCache = HashMap<String, AnimationSyncMarkerPosition>()

    /**
     * 单个同步组解算出的相位快照。
     */
    data class SyncGroupPhase(
        val leader: AnimationPlaybackInstance,
        val validMarkers: Set<String>,
        val markerPosition: AnimationSyncMarkerPosition,
        val syncMode: AnimationSyncGroupLogic.SyncMode = AnimationSyncGroupLogic.SyncMode.MARKER,
        val normalizedTime: Float = 0f,
        val markerSyncStartPosition: AnimationSyncMarkerPosition =
            AnimationSyncMarkerPosition.INVALID,
        val markerSyncEndPosition: AnimationSyncMarkerPosition =
            AnimationSyncMarkerPosition.INVALID,
        val markerTickRecord: AnimationSyncMarkerTickRecord =
            AnimationSyncMarkerTickRecord(),
        val markersPassedThisTick: List<AnimationSyncPassedMarker> = emptyList()
    )

    // Private and mutable, unlike the immutable SyncGroupPhase snapshot that is exposed.
    private class SyncGroupRuntimeState {
        // Per-group state carried from the previous tick, so a group's result can be compared with
        // or restored from the last one.
        var lastLeader: AnimationPlaybackInstance? = null
        var lastSourceId: String? = null
        var lastSourceTime: Float? = null
        var lastNormalizedTime: Float = 0f
        var lastSyncMode: AnimationSyncGroupLogic.SyncMode =
            AnimationSyncGroupLogic.SyncMode.MARKER
        var lastValidMarkers: Set<String> = emptySet()
        var lastMarkerPosition: AnimationSyncMarkerPosition? = null
        var lastMarkerTickRecord: AnimationSyncMarkerTickRecord =
            AnimationSyncMarkerTickRecord()
        var lastMarkerSyncStartPosition: AnimationSyncMarkerPosition =
            AnimationSyncMarkerPosition.INVALID
        var lastMarkerSyncEndPosition: AnimationSyncMarkerPosition =
            AnimationSyncMarkerPosition.INVALID
        var lastMarkersPassedThisTick: List<AnimationSyncPassedMarker> = emptyList()
        var lastNotifyFollowers: Set<AnimationPlaybackInstance> = emptySet()
        var lastExcludedExclusiveLeaders: Set<AnimationPlaybackInstance> = emptySet()
        // Defaults to the "no skip" reason until a tick records why a group was skipped.
        var lastReasonCode: String = AnimationSyncGroupLogic.SKIP_REASON_NONE
    }

    data class SyncGroupDebugInfo(
        val groupName: String,
        val leaderAnimName: String?,
        val normalizedTime: Float,
        val memberCount: Int,
        val syncMode: String,
        val validMarkers: List<String>,
        val previousMarkerName: String?,
        val previousMarkerIndex: Int,
        val previousTimeToMarker: Float,
        val nextMarkerName: String?,
        val nextMarkerIndex: Int,
        val nextTimeToMarker: Float,
        val positionBetweenMarkers: Float,
        val markersPassedThisTick: List<String>,
        val markersPassedThisTickDetailed: List<Map<String, Any>>,
        val notifyFollowerAnimNames: List<String>,
        val excludedExclusiveLeaderAnimNames: List<String>,
        val reasonCode: String
    )
}
