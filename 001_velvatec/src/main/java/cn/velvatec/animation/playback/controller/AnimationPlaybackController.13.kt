package cn.velvatec.animation.playback.controller

import cn.velvatec.DbeCore
import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.playback.notify.AnimationNotifyPlayerRuntime
import cn.velvatec.animation.playback.sync.AnimationSyncGroupLogic.AlignResult
import cn.velvatec.animation.playback.sync.AnimationSyncGroupLogic.SyncMember
import cn.velvatec.animation.playback.sync.AnimationSyncGroupLogic.SyncMode
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerMath
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerPosition
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerTickContext
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.entity.player.Player
import kotlin.math.abs

class AnimationPlaybackController(private val animatable: AnimationAnimatable<*>) {

    companion object {
        private const val SYNC_GROUP_DIAG_SLOW_THRESHOLD_NANOS = 50_000_000L
    }

    private val serverNotifyRuntime: AnimationNotifyPlayerRuntime = AnimationNotifyPlayerRuntime()
    private val lastSyncGroupMemberTrace: LinkedHashMap<String, String> = LinkedHashMap()
    private val syncGroupTimeHoldTrace: LinkedHashMap<String, SyncGroupTimeHoldState> = LinkedHashMap()

    private fun traceSyncGroupMembers(activeByGroup: Map<String, List<AnimationPlaybackInstance>>, registeredCount: Int) {
        if (!DbeRuntimeDiagnostics.playerInputTraceEnabled()) {
            return
        }
        val player = animatable.animatable as? Player ?: return
        activeByGroup.forEach { (group, instances) ->
            if (!isRelevantSyncGroupTrace(group, instances)) {
                return@forEach
            }
            // Signature is prefixed with the registered count so a change in registrations is
            // logged even when the active member list is unchanged.
            val signature = registeredCount.toString() + "|" + instances.joinToString(separator = ";") { instance -> syncGroupMemberLabel(instance) }
            val traceKey = player.id.toString() + "|" + group + "|members"
            // Only logs when the signature differs from the last one for this player and group, so
            // a stable membership produces one line instead of one per tick.
            if (lastSyncGroupMemberTrace[traceKey] == signature) {
                return@forEach
            }
            lastSyncGroupMemberTrace[traceKey] = signature
            DbeCore.LOGGER.info(
                "[SyncGroupMemberTrace] side={} id={} tick={} group={} registered={} active={} members={}",
                if (player.level().isClientSide) "CLIENT" else "SERVER",
                player.id,
                player.level().gameTime,
                group,
                registeredCount,
                instances.size,
                signature.substringAfter('|').ifBlank { "-" }
            )
        }
    }

    private fun traceSyncGroupTimeHold(
        player: Player,
        group: String,
        result: AlignResult,
        allMembers: List<SyncMember>,
        perAssetOnlyLeaders: Set<AnimationPlaybackInstance>,
        detailSummary: String
    ) {
        // Per-asset-only leaders are excluded because they keep their own time and are not
        // expected to follow the group's clock.
        allMembers.asSequence()
            .filterNot { it.ref in perAssetOnlyLeaders }
            .filter { member ->
                val animationName = member.ref.animIndex.name
                animationName.contains("sprint", ignoreCase = true) || animationName.contains("run", ignoreCase = true)
            }
            .forEach { member ->
                val instance = member.ref
                val key = player.id.toString() + "|" + group + "|" + instance.animIndex.name
                val previous = syncGroupTimeHoldTrace[key]
                val currentTime = instance.typedTime
                // Counts consecutive calls in which the animation time did not advance
                val holdFrames = if (previous != null && abs(previous.time - currentTime) <= 0.0001f) {
                    previous.holdFrames + 1
                } else {
                    0
                }
                syncGroupTimeHoldTrace[key] = SyncGroupTimeHoldState(currentTime, holdFrames)

                // Logs only once a hold reaches 6 frames and then on every 20th frame, so the
                // first line appears at 20, then 40, 60 and so on; frames 6 to 19 pass the first
                // test but fail the modulo.
                if (holdFrames < 6 || holdFrames % 20 != 0) {
                    return@forEach
                }
                DbeCore.LOGGER.info(
                    "[SyncGroupTimeHoldTrace] side={} id={} tick={} group={} animation={} holdFrames={} time={} state={} weight={} currentWeight={} leader={} mode={} skipReason={} members={}",
                    if (player.level().isClientSide) "CLIENT" else "SERVER",
                    player.id,
                    player.level().gameTime,
                    group,
                    instance.animIndex.name,
                    holdFrames,
                    fmt(currentTime.toDouble()),
                    instance.state,
                    fmt(instance.weight.toDouble()),
                    fmt(instance.currentWeight.toDouble()),
                    result.leaderRef.animIndex.name,
                    result.syncMode,
                    result.alignmentSkippedReason ?: "-",
                    detailSummary
                )
            }
    }

    private fun isRelevantSyncGroupTrace(group: String, instances: Collection<AnimationPlaybackInstance>): Boolean {
        return group.contains("locomotion", ignoreCase = true) ||
            instances.any { instance ->
                val animationName = instance.animIndex.name
                animationName.contains("sprint", ignoreCase = true) || animationName.contains("run", ignoreCase = true)
            }
    }

    private fun resolveSingleMemberInheritedSyncTime(
        source: SyncMember,
        previousSourceId: String?,
        previousMarkerPosition: AnimationSyncMarkerPosition?,
        previousValidMarkers: Set<String>,
        previousSyncMode: SyncMode
    ): Float? {
        // A member that forces its own position when it becomes leader must not inherit time from
        // the previous source.
        if (source.overridePositionWhenJoiningSyncGroupAsLeader) {
            return null
        }
        if (previousSyncMode != SyncMode.MARKER) {
            return null
        }
        // Inheritance only applies when the source changed; the same source already holds the
        // right time.
        if (previousSourceId == null || previousSourceId == source.id) {
            return null
        }
        if (previousMarkerPosition == null || !previousMarkerPosition.isValid()) {
            return null
        }

        val commonMarkers = source.uniqueMarkerNames.intersect(previousValidMarkers)
        // At least two shared markers are needed so the previous bracketing pair can be mapped
        // onto this animation.
        if (commonMarkers.size < 2) {
            return null
        }
        // Both bracketing markers of the previous position must be in the shared set, otherwise
        // the position cannot be reproduced here.
        if (!markerNamesAvailable(previousMarkerPosition, commonMarkers)) {
            return null
        }

        val inheritedTime = source.computeTimeFromMarkerPosition(previousMarkerPosition, commonMarkers) ?: return null
        // Rejects NaN and infinite results from the marker math.
        if (!abs(inheritedTime).isFinite()) {
            return null
        }
        // Returns null when the inherited time matches the current one within 0.0001, so callers
        // do nothing for a no-op change.
        if (abs(inheritedTime - source.ref.typedTime) <= 0.0001f) {
            return null
        }
        return inheritedTime
    }

    private fun markerNamesAvailable(markerPosition: AnimationSyncMarkerPosition, validMarkers: Set<String>): Boolean {
        val previousMarkerName = markerPosition.previousMarkerName
        val nextMarkerName = markerPosition.nextMarkerName
        return !previousMarkerName.isNullOrBlank() &&
            !nextMarkerName.isNullOrBlank() &&
            previousMarkerName in validMarkers &&
            nextMarkerName in validMarkers
    }

    private fun logSlowSyncGroupDiag(
        diagStartNanos: Long,
        activeGroupCount: Int,
        totalMemberCount: Int,
        groupProfileEntries: List<String>
    ) {
        if (!DbeRuntimeDiagnostics.performanceTraceEnabled()) {
            return
        }

        val totalNanos = System.nanoTime() - diagStartNanos
        // Threshold is 50,000,000 ns, so only group passes taking 50 ms or more are logged.
        if (totalNanos < SYNC_GROUP_DIAG_SLOW_THRESHOLD_NANOS) {
            return
        }

        val player = animatable.animatable as? Player ?: return
        DbeCore.LOGGER.info(
            "[SyncGroupHotspotDiag] side={} entity={} total={}ms groups={} members={} detail={} tick={} thread={}",
            if (player.level().isClientSide) "CLIENT" else "SERVER",
            player.type.descriptionId + "#" + player.id,
            totalNanos / 1_000_000L,
            activeGroupCount,
            totalMemberCount,
            groupProfileEntries.take(8).joinToString("|").ifBlank { "-" },
            player.level().gameTime,
            Thread.currentThread().name
        )
    }

    private fun recordSingleMemberMarkerTickState(
        instance: AnimationPlaybackInstance,
        markerPosition: AnimationSyncMarkerPosition?,
        validMarkers: Set<String>
    ) {
        // Without a marker boundary there is nothing to record, and stale tick state from an
        // earlier tick is cleared instead.
        if (markerPosition == null || !markerPosition.hasMarkerBoundary()) {
            instance.clearMarkerTickState()
            return
        }

        instance.recordMarkerTickState(
            buildMarkerTickRecord(instance, markerPosition),
            AnimationSyncMarkerTickContext(
                validMarkers = validMarkers,
                nextFrameMarkerPosition = AnimationSyncMarkerPosition.INVALID,
                crossedMarkerPosition = markerPosition
            )
        )
    }

    private fun recordPerAssetMarkerTickStates(
        result: AlignResult,
        allMembers: List<SyncMember>,
        perAssetOnlyLeaders: Set<AnimationPlaybackInstance>
    ) {
        // Per-asset-only leaders always have their state cleared first, so they never keep marker
        // state from group sync.
        allMembers.asSequence()
            .filter { it.ref in perAssetOnlyLeaders }
            .forEach { it.ref.clearMarkerTickState() }

        val participatingMembers = allMembers.filter { it.ref !in perAssetOnlyLeaders }
        // Outside marker mode, or with no markers shared, no member may keep stale marker tick
        // state.
        if (result.syncMode != SyncMode.MARKER || result.validMarkers.isEmpty()) {
            participatingMembers.forEach { it.ref.clearMarkerTickState() }
            return
        }

        participatingMembers.forEach { member ->
            val markerPosition = if (member.ref == result.syncSourceRef) {
                result.markerPosition
            } else {
                markerPositionFor(member.ref, result.validMarkers)
            }
            if (markerPosition == null || !markerPosition.hasMarkerBoundary()) {
                member.ref.clearMarkerTickState()
                return@forEach
            }

            val markerTickContext = if (member.ref == result.syncSourceRef) {
                result.markerTickContext
            } else {
                AnimationSyncMarkerTickContext(
                    validMarkers = result.validMarkers,
                    nextFrameMarkerPosition = AnimationSyncMarkerPosition.INVALID,
                    crossedMarkerPosition = markerPosition
                )
            }
            member.ref.recordMarkerTickState(buildMarkerTickRecord(member.ref, markerPosition), markerTickContext)
        }
    }

    private fun markerPositionFor(instance: AnimationPlaybackInstance, validMarkers: Set<String>): AnimationSyncMarkerPosition {
        return AnimationSyncMarkerMath.computeMarkerPosition(effectiveSyncMarkers(instance), validMarkers, instance.typedTime, instance.maxLength, instance.effectiveLoop)
    }

    private fun applySyncGroupNotifyRoles(
        allLeaders: Set<AnimationPlaybackInstance>,
        sourceLeaders: Set<AnimationPlaybackInstance>
    ) {
        // Skips the notify runtime when there are no leaders of either kind.
        if (allLeaders.isEmpty() && sourceLeaders.isEmpty()) {
            return
        }
        serverNotifyRuntime.updateSyncGroupNotifyRoles(allLeaders, sourceLeaders)
    }
}
