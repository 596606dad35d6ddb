package cn.velvatec.animation.playback.controller

import cn.velvatec.animation.playback.sync.AnimationSyncGroupLogic
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerPosition
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerTickRecord
import cn.velvatec.animation.playback.sync.AnimationSyncPassedMarker

class AnimationPlaybackController(
    val maxPlaybackSlotCount: Int,
    val style: PlaybackStyle
) {

    var activePlaybackInstanceCount: Int = 0
        private set
    var instanceLimitPerSlot: Int = 1
    var enableSyncGroup: Boolean = false

    enum class SyncMode {
        LENGTH,
    }

    enum class SyncWeightResolutionMode {
        STRICT,
        GROUP,
    }

    data class SyncGroupPhase(
        val normalizedTime: Float,
        val syncMode: SyncMode,
        val markerPosition: AnimationSyncMarkerPosition
    )

    data class SyncGroupDebugInfo(
        val groupName: String,
        val leaderAnimName: String?,
        val normalizedTime: Float,
        val followerCount: Int,
        val syncMode: String,
        val validMarkers: List<String>?,
        val previousMarkerName: String?,
        val previousMarkerIndex: Int,
        val prevMarkerTime: Float,
        val nextMarkerName: String?,
        val nextMarkerIndex: Int,
        val nextMarkerTime: Float,
        val positionBetweenMarkers: Float,
        val passedMarkersThisTick: List<String>,
        val passedMarkersThisTickDetails: List<Map<String, Any?>>,
        val notifyFollowers: List<String>,
        val excludedExclusiveLeaders: List<String>,
        val conflictReason: String
    )

    private val activePlaybackGraphs = mutableListOf<AnimationStateGraphInstance>()
    private val externalSyncGroupInstances = linkedSetOf<AnimationPlaybackInstance>()
    private val syncGroupStates = linkedMapOf<String, SyncGroupRuntimeState>()

    /**
     * Example: 4 slots with instanceLimitPerSlot 3 gives a cap of 12 instances.
     */
    val maxInstanceCount: Int
        get() = maxPlaybackSlotCount * instanceLimitPerSlot

    /**
     * Snapshot of the latest evaluation of one group, keyed by trimmed group name in
     * syncGroupStates; the debug and query methods read it without re-evaluating.
     */
    private data class SyncGroupRuntimeState(
        val lastLeader: AnimationPlaybackInstance?,
        val lastNormalizedTime: Float,
        val lastSyncMode: AnimationSyncGroupLogic.SyncMode,
        val lastValidMarkers: Set<String>,
        val lastMarkerPosition: AnimationSyncMarkerPosition?,
        val lastMarkerTickRecord: AnimationSyncMarkerTickRecord?,
        val lastMarkerSyncEndPosition: AnimationSyncMarkerPosition?,
        val lastMarkersPassedThisTick: List<AnimationSyncPassedMarker>,
        val lastNotifyFollowers: Set<AnimationPlaybackInstance>,
        val lastExcludedExclusiveLeaders: Set<AnimationPlaybackInstance>,
        val lastReasonCode: String
    )

    /**
     * Only the first activePlaybackInstanceCount graphs are live; entries past that index stay in
     * the list for reuse and are never exposed.
     */
    @get:JvmName("getInstances")
    val instances: List<AnimationPlaybackInstance>
        get() = if (activePlaybackInstanceCount == 0) emptyList()
        else buildList(activePlaybackInstanceCount) {
            for (index in 0 until activePlaybackInstanceCount) add(activePlaybackGraphs[index].outputInstance)
        }

    /**
     * Returns a live subList view, not a copy; changing activePlaybackGraphs structurally
     * afterwards makes this view throw on the next access.
     */
    fun getActivePlaybackGraphs(): List<AnimationStateGraphInstance> =
        activePlaybackGraphs.subList(0, activePlaybackInstanceCount)

    internal fun getActivePlaybackGraphsView(): List<AnimationStateGraphInstance> =
        activePlaybackGraphs.subList(0, activePlaybackInstanceCount)

    fun getTimeToClosestMarker(groupName: String, markerName: String): Float? =
        timeToClosestMarker(groupName, markerName)

    /**
     * Blank group or marker names always answer false, and the marker check reads only markers
     * recorded on the last evaluated tick.
     */
    fun hasMarkerBeenHitThisFrame(groupName: String, markerName: String): Boolean {
        val normalizedGroup = groupName.trim()
        if (normalizedGroup.isEmpty() || markerName.isBlank()) return false
        return syncGroupStates[normalizedGroup]?.lastMarkersPassedThisTick?.any { it.markerName == markerName } == true
    }

    /**
     * Blank marker names never match, and a group with neither a stored position nor a current
     * phase answers false.
     */
    fun isSyncGroupBetweenMarkers(
        groupName: String,
        previousMarker: String,
        nextMarker: String,
        respectMarkerOrder: Boolean = true
    ): Boolean {
        if (previousMarker.isBlank() || nextMarker.isBlank()) return false
        // Prefer the last evaluated runtime position, otherwise fall back to the current phase
        val markerPosition = syncGroupStates[groupName.trim()]?.lastMarkerPosition
            ?: (getSyncGroupPhase(groupName) ?: return false).markerPosition
        // An invalid position means no marker pair is known, so no pair can match.
        if (!markerPosition.isValid) return false
        val matchesInOrder = markerPosition.previousMarkerName == previousMarker && markerPosition.nextMarkerName == nextMarker
        if (respectMarkerOrder) return matchesInOrder
        // With respectMarkerOrder false, the pair also matches when reversed, so prev=B and next=A
        // satisfies a query for A then B.
        return matchesInOrder || markerPosition.previousMarkerName == nextMarker && markerPosition.nextMarkerName == previousMarker
    }

    fun getSyncGroupPosition(groupName: String): AnimationSyncMarkerPosition? =
        getSyncGroupPhase(groupName)?.markerPosition

    internal fun shouldGenerateSyncGroupNotifies(instance: AnimationPlaybackInstance): Boolean {
        if (!enableSyncGroup) return true
        if (instance.syncMethod != AnimationPlaybackInstance.SyncMethod.SYNC_GROUP) return true
        val groupName = instance.syncGroupName?.trim()
        if (groupName.isNullOrEmpty()) return true
        // When grouping is off, or the instance is not in a named sync group, it always makes its
        // own notifies; a group member makes them only while it is absent from the last notify
        // follower set.
        return instance !in syncGroupStates[groupName]?.lastNotifyFollowers.orEmpty()
    }

    fun getSyncGroupDebugInfos(): List<SyncGroupDebugInfo> {
        if (!enableSyncGroup) return emptyList()
        val allInstances = linkedSetOf<AnimationPlaybackInstance>()
        allInstances.addAll(externalSyncGroupInstances)
        // Followers need a positive binding subslot and a non-blank group name; the !! below
        // relies on that filter.
        val instances = allInstances.asSequence()
            .filter { instance ->
                instance.syncMethod == AnimationPlaybackInstance.SyncMethod.SYNC_GROUP &&
                    instance.bindingSubslot > 0 &&
                    !instance.syncGroupName.isNullOrBlank()
            }
            .groupBy { it.syncGroupName!! }
        // The map is built only from externalSyncGroupInstances, so active playback graphs never
        // appear here unless they are also registered there.
        if (instances.isEmpty()) return emptyList()
        return instances.map { (groupName, groupInstances) ->
            val state = syncGroupStates[groupName]
            SyncGroupDebugInfo(
                groupName = groupName,
                leaderAnimName = state?.lastLeader?.animIndex?.name,
                normalizedTime = state?.lastNormalizedTime ?: 0.0f,
                followerCount = groupInstances.size,
                syncMode = state?.lastSyncMode?.name ?: "LENGTH",
                validMarkers = state?.lastValidMarkers?.toList() ?: emptyList(),
                previousMarkerName = state?.lastMarkerSyncEndPosition?.previousMarkerName,
                previousMarkerIndex = state?.lastMarkerSyncEndPosition?.previousMarkerIndex ?: -2,
                prevMarkerTime = state?.lastMarkerTickRecord?.previousMarker?.timeToMarker ?: 0.0f,
                nextMarkerName = state?.lastMarkerSyncEndPosition?.nextMarkerName,
                nextMarkerIndex = state?.lastMarkerSyncEndPosition?.nextMarkerIndex ?: -2,
                nextMarkerTime = state?.lastMarkerTickRecord?.nextMarker?.timeToMarker ?: 0.0f,
                positionBetweenMarkers = state?.lastMarkerSyncEndPosition?.positionBetweenMarkers ?: 0.0f,
                passedMarkersThisTick = state?.lastMarkersPassedThisTick?.map { it.markerName } ?: emptyList(),
                passedMarkersThisTickDetails = state?.lastMarkersPassedThisTick?.map { passedMarker ->
                    linkedMapOf(
                        "name" to passedMarker.markerName,
                        "marker_index" to passedMarker.markerIndex,
                        "delta_remaining" to passedMarker.deltaTimeWhenPassed,
                        "delta_time_when_passed" to passedMarker.deltaTimeWhenPassed
                    )
                } ?: emptyList(),
                notifyFollowers = state?.lastNotifyFollowers?.map { it.animIndex.name } ?: emptyList(),
                excludedExclusiveLeaders = state?.lastExcludedExclusiveLeaders?.map { it.animIndex.name }
                    ?: emptyList(),
                conflictReason = state?.lastReasonCode ?: "not_evaluated"
            )
        }
    }
}
