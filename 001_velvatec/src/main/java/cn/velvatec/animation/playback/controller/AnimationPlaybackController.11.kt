package cn.velvatec.animation.playback.controller

import cn.velvatec.animation.playback.sync.AnimationSyncGroupLogic
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics

class AnimationPlaybackController {
    private var enableSyncGroup = true
    private var skipNextSyncGroup = false
    private val syncGroupStates = mutableMapOf<String, SyncGroupRuntimeState>()
    private val externalSyncGroupInstances = mutableSetOf<AnimationPlaybackInstance>()

    // Groups the registered sync-group members by group name, picks the eligible candidates,
    // aligns them or handles a lone member, and updates the per-group runtime state.
    private fun runSyncGroupsInternal(isTeleporting: Boolean) {
        val diagSyncGroup = DbeRuntimeDiagnostics.performanceTraceEnabled()
        val syncGroupStart = if (diagSyncGroup) System.nanoTime() else 0L
        val groupDurationsDiag = if (diagSyncGroup) mutableListOf<String>() else null
        var syncGroupCountDiag = 0
        var syncGroupMemberCountDiag = 0
        // With sync groups disabled, members keep no marker tick state and no group state is kept,
        // so re-enabling starts from scratch.
        if (!enableSyncGroup) {
            externalSyncGroupInstances.forEach { it.clearMarkerTickState() }
            syncGroupStates.clear()
            return
        }
        // A skipped pass or a teleport drops all group state and marker ticks, so the next pass
        // starts fresh instead of aligning across a jump; the skip flag is consumed here and
        // affects one pass only.
        if (skipNextSyncGroup || isTeleporting) {
            externalSyncGroupInstances.forEach { it.clearMarkerTickState() }
            syncGroupStates.clear()
            skipNextSyncGroup = false
            return
        }

        // Copying into a linked set keeps registration order and drops duplicates, so group member
        // order follows registration order.
        val registeredSync = linkedSetOf<AnimationPlaybackInstance>()
            .apply {
                addAll(externalSyncGroupInstances)
            }
        val activeByGroup = registeredSync
            .asSequence()
            .filter { isSyncGroupEligible(it) }
            .groupBy { it.syncGroupName!! }
        if (activeByGroup.isEmpty()) {
            registeredSync.forEach { it.clearMarkerTickState() }
            syncGroupStates.clear()
            return
        }
        // Drops state for groups with no eligible members this pass, so a group that reappears
        // later does not inherit stale source or marker data.
        syncGroupStates.keys
            .filter { it !in activeByGroup.keys }
            .forEach(syncGroupStates::remove)
        val notifyExclusiveLeaders = linkedSetOf<AnimationPlaybackInstance>()
        val notifyFollowers = linkedSetOf<AnimationPlaybackInstance>()
        syncGroupCountDiag = activeByGroup.size
        syncGroupMemberCountDiag = activeByGroup.values.sumOf { it.size }
        traceSyncGroupMembers(activeByGroup, registeredCount = registeredSync.size)
        activeByGroup.forEach { (syncName, memberInstances) ->
            val groupStart = if (diagSyncGroup) System.nanoTime() else 0L
            val runtimeState = syncGroupStates.getOrPut(syncName, ::SyncGroupRuntimeState)
            val candidates = memberInstances.map(::buildSyncMember)
            val eligibleMembers = candidates.filter { !it.shouldExcludeFromGroup() }
            if (eligibleMembers.isEmpty()) {
                candidates.forEach { it.ref.clearMarkerTickState() }
                clearSyncGroupRuntimeState(runtimeState, reasonCode = syncReasonForNoEligibleMembers(candidates))
                if (diagSyncGroup) {
                    groupDurationsDiag?.add(
                        "$syncName=${(System.nanoTime() - groupStart) / 1_000_000L}ms members=${memberInstances.size} eligible=0 reason=no_eligible",
                    )
                }
                return@forEach
            }
            val markerMembers = eligibleMembers.filter { it.uniqueMarkerNames.isNotEmpty() }
            // If only some eligible members have unique markers, only those are aligned. If none
            // or all have markers, every eligible member is aligned.
            val members = when {
                markerMembers.isEmpty() -> eligibleMembers
                markerMembers.size < eligibleMembers.size -> markerMembers
                else -> eligibleMembers
            }
            // Members left out by the marker filter lose their marker tick state so they do not
            // keep stale ticks from an earlier pass.
            val excludedMembers = eligibleMembers.filterNot { member -> members.any { it.id == member.id } }
            excludedMembers.forEach { it.ref.clearMarkerTickState() }
            if (members.size < 2) {
                // members is non-empty here: eligibleMembers is non-empty, and the marker filter
                // only narrows it when markerMembers is non-empty.
                val soleInstance = members.first()
                val sourceId = runtimeState.lastSourceId
                val lastMarkerPosition = runtimeState.lastMarkerPosition
                // A lone member may continue from the previous source's time or marker position;
                // null means it keeps its own time.
                val alignedTime = resolveSingleMemberInheritedSyncTime(
                    sourceMember = soleInstance,
                    lastSourceId = sourceId,
                    lastMarkerPosition = lastMarkerPosition,
                    lastValidMarkers = runtimeState.lastValidMarkers,
                    lastSyncMode = runtimeState.lastSyncMode,
                )
                val resolvedMember = if (alignedTime != null) {
                    soleInstance.ref.time = alignedTime
                    soleInstance.ref.recordSyncGroupRetimedCurrentTime(alignedTime)
                    // The member is rebuilt after retiming so the marker position below is
                    // computed from the new time, not the old snapshot.
                    buildSyncMember(soleInstance.ref)
                } else soleInstance
                val markerPos = resolvedMember.computeMarkerPosition(resolvedMember.uniqueMarkerNames)
                recordSyncGroupRuntimeState(
                    state = runtimeState,
                    source = resolvedMember.ref,
                    sourceId = resolvedMember.id,
                    target = resolvedMember.ref,
                    targetTime = normalizedTimeOf(resolvedMember.ref),
                    mode = if (markerPos?.isValid == true) {
                        AnimationSyncGroupLogic.SyncMode.MARKER
                    } else {
                        AnimationSyncGroupLogic.SyncMode.LENGTH
                    },
                    validMarkers = resolvedMember.uniqueMarkerNames,
                    markerPosition = markerPos,
                    reasonCode = if (alignedTime != null) "single_member_inherited" else "single_member",
                )
                // A lone member has no followers and excludes no leaders, so the previous pass's
                // role sets are cleared.
                runtimeState.lastNotifyFollowers = emptySet()
                runtimeState.lastExcludedExclusiveLeaders = emptySet()
                recordSingleMemberMarkerTickState(resolvedMember.ref, markerPos, resolvedMember.uniqueMarkerNames)
                notifyExclusiveLeaders += resolvedMember.ref
                // A lone member leads its group; it is removed from followers in case an earlier
                // group in this pass added it.
                notifyFollowers -= resolvedMember.ref
                if (diagSyncGroup) {
                    groupDurationsDiag?.add(
                        "$syncName=${(System.nanoTime() - groupStart) / 1_000_000L}ms members=${memberInstances.size} eligible=${eligibleMembers.size} align=${members.size} reason=single",
                    )
                }
                return@forEach
            }
            alignMultipleSyncGroupMembers(
                syncName = syncName,
                memberInstances = memberInstances,
                eligibleMembers = eligibleMembers,
                members = members,
                runtimeState = runtimeState,
                diagSyncGroup = diagSyncGroup,
                groupStartNs = groupStart,
                groupDurationsDiag = groupDurationsDiag,
                notifyExclusiveLeaders = notifyExclusiveLeaders,
                notifyFollowers = notifyFollowers,
            )
        }
        // Roles are applied once after all groups so an instance's final leader or follower role
        // reflects every group in this pass.
        applySyncGroupNotifyRoles(notifyExclusiveLeaders, notifyFollowers)
        if (groupDurationsDiag != null) {
            logSlowSyncGroupDiag(syncGroupStart, syncGroupCountDiag, syncGroupMemberCountDiag, groupDurationsDiag)
        }
    }
}
