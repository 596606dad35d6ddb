package cn.velvatec.animation.playback.controller

import cn.velvatec.DbeCore
import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.playback.sync.AnimationSyncGroupLogic
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.entity.player.Player

class AnimationPlaybackController(val animatable: AnimationAnimatable<*>) {
    /**
     * Keyed by "playerId|groupName" and holding the last logged signature, so an unchanged
     * alignment is logged once rather than every tick. Entries are never removed here.
     */
    private val lastSyncGroupRetimingTrace = LinkedHashMap<String, String>()
    /**
     * Same keying as the retiming trace, but the signature covers final member times, so the two
     * traces are deduplicated independently.
     */
    private val lastSyncGroupFinalTrace = LinkedHashMap<String, String>()

    private fun alignMultipleSyncGroupMembers(
        groupName: String,
        queue: List<AnimationPlaybackInstance>,
        candidates: List<AnimationSyncGroupLogic.SyncMember>,
        alignCandidates: List<AnimationSyncGroupLogic.SyncMember>,
        runtimeState: SyncGroupRuntimeState,
        traceEnabled: Boolean,
        groupStartNs: Long,
        slowGroupLog: MutableList<String>?,
        groupNotifyLeaders: MutableSet<AnimationPlaybackInstance>,
        groupNotifyFollowers: MutableSet<AnimationPlaybackInstance>
    ) {
        val alignStartNs = if (traceEnabled) System.nanoTime() else 0L
        val result = AnimationSyncGroupLogic.alignGroup(
            previousLeaderMemberId = runtimeState.lastLeader?.let(::buildSyncMemberId),
            candidates = alignCandidates,
            fallbackSourceId = runtimeState.lastSourceId,
            fallbackSourceTime = runtimeState.lastSourceTime,
            fallbackMarkerPosition = runtimeState.lastMarkerPosition,
            fallbackValidMarkers = runtimeState.lastValidMarkers
        )
        if (result == null) {
            // A failed alignment clears the group's runtime state, so the next pass has no
            // previous leader or fallback source to carry forward.
            clearSyncGroupRuntimeState(runtimeState, reasonCode = "align_failed")
            slowGroupLog?.add(
                "$groupName=${(System.nanoTime() - groupStartNs) / 1_000_000L}ms "
                    + "align=${(System.nanoTime() - alignStartNs) / 1_000_000L}ms "
                    + "members=${queue.size} eligible=${candidates.size} reason=align_failed"
            )
            return
        }
        val alignElapsedNs = if (traceEnabled) System.nanoTime() - alignStartNs else 0L
        val alignedLeader = result.leaderRef
        val alignedSourceId = result.syncSourceId
        val alignedSourceRef = result.syncSourceRef
        val alignedTime = result.normalizedTime
        val alignedMode = result.syncMode
        val alignedMarkers = result.validMarkers
        val alignedMarkerPosition = result.markerPosition
        val alignedMarkerTickContext = result.markerTickContext
        // An explicit skip reason from the aligner wins, and the reason is derived from the mode
        // and markers only when none was given.
        val alignedReason = result.alignmentSkippedReason
            ?: syncReasonForResult(result.syncMode, result.validMarkers)
        recordSyncGroupRuntimeState(
            runtimeState,
            alignedLeader,
            alignedSourceId,
            alignedSourceRef,
            alignedTime,
            alignedMode,
            alignedMarkers,
            alignedMarkerPosition,
            alignedMarkerTickContext,
            alignedReason
        )
        // Converted to a set once because it is stored in the runtime state and tested for
        // membership against every candidate and follower below.
        val excludedLeaders = result.excludedExclusiveLeaders.toSet()
        runtimeState.lastExcludedExclusiveLeaders = excludedLeaders
        val memberRefs = alignCandidates
            .map { it.ref }
            .filterNot { it in excludedLeaders }
        val followerRefs = memberRefs
            .filter { it != result.leaderRef }
            .toSet()
        // A skipped alignment still records its state, but it stores no followers to notify and
        // adds nothing to the pass-wide leader and follower sets.
        if (result.alignmentSkippedReason == null) {
            runtimeState.lastNotifyFollowers = followerRefs
            groupNotifyLeaders.add(result.leaderRef)
            groupNotifyFollowers.addAll(followerRefs)
            // Leaders are removed after followers are added, so an instance that leads any group
            // aligned this pass is never also notified as a follower, even if an earlier group
            // listed it as one.
            groupNotifyFollowers.removeAll(groupNotifyLeaders)
        } else {
            runtimeState.lastNotifyFollowers = emptySet()
        }
        traceSyncGroupRetiming(groupName, result, alignCandidates, excludedLeaders)
        // Followers are retimed only after the runtime state and retiming trace are recorded, so
        // the trace reflects the alignment result and not the new follower times. Excluded
        // exclusive leaders keep their own time.
        result.followerTimes.forEach { (follower, newTime) ->
            if (follower !in excludedLeaders) {
                follower.setTime(newTime)
                follower.recordSyncGroupRetimedCurrentTime(newTime)
            }
        }
        // This runs after the follower loop, so "after" reads each member's time once retiming is
        // done while "before" is the time captured in the sync member.
        traceSyncGroupFinalTimes(groupName, result, alignCandidates, excludedLeaders)
        recordPerAssetMarkerTickStates(result, alignCandidates, excludedLeaders)
        slowGroupLog?.add(
            "$groupName=${(System.nanoTime() - groupStartNs) / 1_000_000L}ms "
                + "align=${alignElapsedNs / 1_000_000L}ms members=${queue.size} "
                + "eligible=${candidates.size} alignMembers=${alignCandidates.size} "
                + "mode=${result.syncMode} markers=${result.validMarkers.size}"
        )
    }

    private fun traceSyncGroupRetiming(
        groupName: String,
        result: AnimationSyncGroupLogic.AlignResult,
        candidates: List<AnimationSyncGroupLogic.SyncMember>,
        excludedLeaders: Set<AnimationPlaybackInstance>
    ) {
        if (!DbeRuntimeDiagnostics.playerInputTraceEnabled()) return
        // Only player entities are traced, and the key and log line depend on the player id and
        // level.
        val player = animatable.animatable as? Player ?: return
        // Only trace locomotion groups or groups containing sprint/run animations.
        if (!groupName.contains("locomotion", ignoreCase = true) &&
            candidates.none { it.ref.animIndex.name.contains("sprint", ignoreCase = true) || it.ref.animIndex.name.contains("run", ignoreCase = true) }
        ) {
            return
        }
        // Excluded exclusive leaders are left out because their times were not applied. An empty
        // result is shown as "-" so the log field is never blank.
        val followerTrace = result.followerTimes
            .filterKeys { it !in excludedLeaders }
            .entries
            .joinToString(";") { (instance, time) ->
                "${instance.animIndex.name}->${fmt(time.toDouble())}"
            }
            .ifBlank { "-" }
        val memberTrace = candidates.joinToString(";") { member ->
            "${member.ref.animIndex.name}|${member.rawState.runtimeStatus}|active=${member.rawState.instanceActive}|" +
                "entry=${member.rawState.entryBlendProgressActive}|exit=${member.rawState.exitProgressActive}|" +
                "completed=${member.rawState.fullyCompleted}|idle=${member.rawState.noActiveBlendWaitingIdle}|" +
                "power=${fmt(member.animeWorldPower.toDouble())}"
        }
        // The signature covers every logged field except side and tick, so a change in any
        // member's state or time produces a new line, while a new tick alone does not.
        val signature = listOf(
            groupName,
            result.leaderRef.animIndex.name,
            result.syncSourceRef.animIndex.name,
            result.syncMode.name,
            fmt(result.normalizedTime.toDouble()),
            result.alignmentSkippedReason ?: "-",
            followerTrace,
            memberTrace
        ).joinToString("|")
        val key = "${player.id}|$groupName"
        // Skip logging when nothing changed since the last trace for this player and group.
        if (lastSyncGroupRetimingTrace[key] == signature) return
        lastSyncGroupRetimingTrace[key] = signature
        DbeCore.LOGGER.info(
            "[SyncGroupRetimingTrace] side={} id={} tick={} group={} mode={} leader={} source={} normalized={} skipReason={} markers={} followers={} members={}",
            if (player.level().isClientSide) "CLIENT" else "SERVER",
            player.id,
            player.level().gameTime,
            groupName,
            result.syncMode,
            result.leaderRef.animIndex.name,
            result.syncSourceRef.animIndex.name,
            fmt(result.normalizedTime.toDouble()),
            result.alignmentSkippedReason ?: "-",
            result.validMarkers.joinToString(",").ifBlank { "-" },
            followerTrace,
            memberTrace
        )
    }

    private fun traceSyncGroupFinalTimes(
        groupName: String,
        result: AnimationSyncGroupLogic.AlignResult,
        candidates: List<AnimationSyncGroupLogic.SyncMember>,
        excludedLeaders: Set<AnimationPlaybackInstance>
    ) {
        if (!DbeRuntimeDiagnostics.playerInputTraceEnabled()) return
        val player = animatable.animatable as? Player ?: return
        // Only trace locomotion groups or groups containing sprint/run animations.
        if (!groupName.contains("locomotion", ignoreCase = true) &&
            candidates.none { it.ref.animIndex.name.contains("sprint", ignoreCase = true) || it.ref.animIndex.name.contains("run", ignoreCase = true) }
        ) {
            return
        }
        // Members are labelled by comparing against the leader ref, so a leader that was excluded
        // does not appear in this list at all.
        val finalTrace = candidates
            .filter { it.ref !in excludedLeaders }
            .joinToString(";") { member ->
                val role = if (member.ref == result.leaderRef) "leader" else "follower"
                "${member.ref.animIndex.name}|$role|before=${fmt(member.animeTime.toDouble())}|after=${fmt(member.ref.getTime().toDouble())}|" +
                    "playing=${member.ref.getIsPlaying()}|loop=${member.ref.doesPlayLoop()}"
            }
        val signature = listOf(
            groupName,
            result.leaderRef.animIndex.name,
            result.syncMode.name,
            fmt(result.normalizedTime.toDouble()),
            result.alignmentSkippedReason ?: "-",
            finalTrace
        ).joinToString("|")
        val key = "${player.id}|$groupName"
        // Skip logging when nothing changed since the last trace for this player and group.
        if (lastSyncGroupFinalTrace[key] == signature) return
        lastSyncGroupFinalTrace[key] = signature
        DbeCore.LOGGER.info(
            "[SyncGroupFinalTimeTrace] side={} id={} tick={} group={} mode={} leader={} normalized={} skipReason={} finalMembers={}",
            if (player.level().isClientSide) "CLIENT" else "SERVER",
            player.id,
            player.level().gameTime,
            groupName,
            result.syncMode,
            result.leaderRef.animIndex.name,
            fmt(result.normalizedTime.toDouble()),
            result.alignmentSkippedReason ?: "-",
            finalTrace.ifBlank { "-" }
        )
        // This is only reached when the final signature changed, so the hold trace is deduplicated
        // together with the final-time trace.
        traceSyncGroupTimeHold(player, groupName, result, candidates, excludedLeaders, finalTrace.ifBlank { "-" })
    }

}
