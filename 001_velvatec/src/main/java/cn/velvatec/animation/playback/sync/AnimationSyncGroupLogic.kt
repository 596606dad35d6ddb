/*
 * Picks a leader among a group of playing animation instances and computes the time each follower
 * should be set to so the group stays in step. alignGroup drops members that are mid-transition,
 * ranks the rest by leader score and removes extra exclusive leaders. It then aligns either by
 * shared named markers, when at least two marker names are common, or by each clip's fraction of
 * its length. Marker mode looks for a member with a usable marker position and builds a tick
 * context from that member's previous and current position. That context then advances each
 * follower. The previous* arguments carry the last tick's sync source id, time, marker position
 * and valid marker set. They are ignored when the valid marker set has changed.
 */
package cn.velvatec.animation.playback.sync

import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance.SyncRole
import cn.velvatec.animation.playback.controller.AnimationPlaybackState

object AnimationSyncGroupLogic {
    private const val SCORE_ALWAYS_LEADER = 2f
    private const val SCORE_EXCLUSIVE_ALWAYS_LEADER = 2f
    /**
     * Reported as alignmentSkippedReason when some grouped members have markers but fewer than two
     * names are shared; followerTimes is then empty, so no follower is given a new time.
     */
    const val ALIGNMENT_SKIPPED_MARKED_WITHOUT_COMMON_MARKERS = "marked_without_common_markers"

    /**
     * LENGTH maps the source's fraction of its length onto each follower; MARKER places followers
     * at the same position relative to shared named markers.
     */
    enum class SyncMode {
        LENGTH,
        MARKER,
    }

    /**
     * Snapshot of one instance for a single alignment pass: id matches members across calls, while
     * ref is the key of the result maps. isInTransition defaults to true only for the ENTER and
     * EXIT states.
     */
    data class SyncMember(
        val id: String,
        val ref: AnimationPlaybackInstance,
        val role: SyncRole,
        val currentWeight: Float,
        val state: AnimationPlaybackState,
        val loop: AnimationLoop,
        val maxLength: Float,
        val typedTime: Float,
        val isInTransition: Boolean = (state == AnimationPlaybackState.ENTER || state == AnimationPlaybackState.EXIT),
        val hasBeenFullWeight: Boolean = true,
        val syncMarkers: List<AnimationSyncMarker> = emptyList(),
        val uniqueMarkerNames: Set<String> = emptySet(),
        val playRate: Float = 1f,
        val moveDelta: Float? = null,
        val overridePositionWhenJoiningSyncGroupAsLeader: Boolean = false,
    ) {
        /**
         * Higher scores lead. Both always-leader roles score a fixed 2, blendable roles score
         * their currentWeight, followers score 0 and an excluded TRANSITION_LEADER scores -1. For
         * example, a CAN_BE_LEADER at weight 0.7 outranks an ALWAYS_FOLLOWER but not an
         * ALWAYS_LEADER.
         */
        fun computeLeaderScore(): Float = when (role) {
            SyncRole.EXCLUSIVE_ALWAYS_LEADER -> SCORE_EXCLUSIVE_ALWAYS_LEADER
            SyncRole.ALWAYS_LEADER -> SCORE_ALWAYS_LEADER
            SyncRole.TRANSITION_LEADER -> if (shouldExcludeFromGroup()) -1f else currentWeight
            SyncRole.CAN_BE_LEADER -> currentWeight
            SyncRole.ALWAYS_FOLLOWER -> 0f
            SyncRole.TRANSITION_FOLLOWER -> 0f
        }

        /**
         * Only the two transition roles can be excluded, and only while in ENTER or EXIT or before
         * they have reached full weight; all other roles always take part.
         */
        fun shouldExcludeFromGroup(): Boolean = when (role) {
            SyncRole.TRANSITION_LEADER, SyncRole.TRANSITION_FOLLOWER -> isInTransition || !hasBeenFullWeight
            else -> false
        }

        /**
         * Samples this member's own typedTime against the given marker names; null means no marker
         * position could be derived.
         */
        fun computeMarkerPosition(validMarkers: Set<String>): AnimationSyncMarkerPosition? {
            return AnimationSyncMarkerMath.computeMarkerPosition(
                syncMarkers = syncMarkers,
                validMarkers = validMarkers,
                currentTime = typedTime,
                maxLength = maxLength,
                loop = loop,
            )
        }

        /**
         * Inverse of computeMarkerPosition: finds this member's time matching another member's
         * marker position, with typedTime passed as the reference time.
         */
        fun computeTimeFromMarkerPosition(position: AnimationSyncMarkerPosition, validMarkers: Set<String>): Float? {
            return AnimationSyncMarkerMath.computeTimeFromMarkerPosition(
                syncMarkers = syncMarkers,
                validMarkers = validMarkers,
                markerPosition = position,
                maxLength = maxLength,
                loop = loop,
                referenceTime = typedTime,
            )
        }
    }

    /**
     * followerTimes omits the sync source itself and any follower with near-zero length. In marker
     * mode it also omits followers without markers. The leader fields name the ranked leader or
     * the substituted marker source, while the syncSource fields name the member whose time
     * actually drove the followers.
     */
    data class AlignResult(
        val leaderId: String,
        val leaderRef: AnimationPlaybackInstance,
        val normalizedTime: Float,
        val followerTimes: Map<AnimationPlaybackInstance, Float>,
        val excludedExclusiveLeaders: List<AnimationPlaybackInstance> = emptyList(),
        val syncMode: SyncMode = SyncMode.LENGTH,
        val validMarkers: Set<String> = emptySet(),
        val markerPosition: AnimationSyncMarkerPosition? = null,
        val markerTickContext: AnimationSyncMarkerTickContext? = null,
        val syncSourceId: String = leaderId,
        val syncSourceRef: AnimationPlaybackInstance = leaderRef,
        val alignmentSkippedReason: String? = null,
    )

    /**
     * Marker-mode choice: the member whose time drives alignment, its current marker position and
     * the tick context built for it.
     */
    private data class MarkerAlignmentSource(
        val member: SyncMember,
        val markerPosition: AnimationSyncMarkerPosition,
        val markerTickContext: AnimationSyncMarkerTickContext,
    )

    /**
     * Intermediate result of one branch of alignGroup, copied into AlignResult.
     */
    private data class SyncComputation(
        val syncMode: SyncMode,
        val markerPosition: AnimationSyncMarkerPosition?,
        val followerTimes: Map<AnimationPlaybackInstance, Float>,
        val normalizedTime: Float,
        val alignmentSkippedReason: String? = null,
    )

    /**
     * Returns null when fewer than two members remain after the exclusions, or when the ranked
     * leader or the alignment source has a length of at most 1e-6. That limit keeps the
     * normalized-time division away from zero.
     */
    fun alignGroup(
        previousLeaderId: String?,
        members: List<SyncMember>,
        previousSyncSourceId: String? = null,
        previousSyncSourceTime: Float? = null,
        previousMarkerPosition: AnimationSyncMarkerPosition? = null,
        previousValidMarkers: Set<String>? = null,
    ): AlignResult? {
        if (members.size < 2) return null
        // Transitioning members neither lead nor get moved, and they do not count toward the
        // two-member minimum.
        val activeMembers = members.filter { !it.shouldExcludeFromGroup() }
        if (activeMembers.size < 2) return null

        // Sorted by descending leader score, with input order breaking ties.
        val leaderCandidates = sortLeaderCandidates(activeMembers)
        val candidateLeader = leaderCandidates.firstOrNull() ?: return null
        if (candidateLeader.maxLength <= 1e-6f) return null

        // Only the top-ranked exclusive leader stays. Every other EXCLUSIVE_ALWAYS_LEADER leaves
        // the group and is reported in excludedExclusiveLeaders. For example, with two exclusive
        // leaders and one follower, the second exclusive leader is removed and two members remain.
        val excludedExclusiveLeaderIds = activeMembers
            .asSequence()
            .filter { it.id != candidateLeader.id && it.role == SyncRole.EXCLUSIVE_ALWAYS_LEADER }
            .map { it.id }
            .toSet()
        val excludedExclusiveLeaders = activeMembers
            .asSequence()
            .filter { it.id in excludedExclusiveLeaderIds }
            .map { it.ref }
            .toList()
        val groupedMembers = activeMembers.filter { it.id !in excludedExclusiveLeaderIds }
        if (groupedMembers.size < 2) return null

        // The previous leader counts only if it is still among the grouped members this tick.
        val previousLeader = previousLeaderId?.let { previousId ->
            groupedMembers.firstOrNull { it.id == previousId }
        }
        // When leadership changes, the previous leader's time stays the reference for this tick.
        // The exception is when the new leader has overridePositionWhenJoiningSyncGroupAsLeader
        // set, in which case the new leader's time is used.
        val alignmentSource =
            if (
                previousLeader != null &&
                previousLeader.id != candidateLeader.id &&
                !candidateLeader.overridePositionWhenJoiningSyncGroupAsLeader
            ) {
                previousLeader
            } else {
                candidateLeader
            }
        if (alignmentSource.maxLength <= 1e-6f) return null

        // Marker names come from the ranked leader, not the alignment source, so an old leader
        // without those markers falls through to the other candidates in marker mode.
        val validMarkers = computeValidMarkers(candidateLeader, groupedMembers)
        val canUseMarkerSync = validMarkers.isNotEmpty()
        val hasMarkedMembers = groupedMembers.any { it.uniqueMarkerNames.isNotEmpty() }
        // History is reused only when no previous marker set was given or it equals the current
        // set. Otherwise the previous id, time and position are dropped, so the tick context
        // starts without a start position.
        val canReuseMarkerHistory = previousValidMarkers == null || previousValidMarkers == validMarkers
        val reusablePreviousSyncSourceId = if (canReuseMarkerHistory) previousSyncSourceId else null
        val reusablePreviousSyncSourceTime = if (canReuseMarkerHistory) previousSyncSourceTime else null
        val reusablePreviousMarkerPosition = if (canReuseMarkerHistory) previousMarkerPosition else null
        // Example: typedTime 0.5 with maxLength 2 gives 0.25; a time past the end clamps to 1.
        val normalizedTime = (alignmentSource.typedTime / alignmentSource.maxLength).coerceIn(0f, 1f)
        var markerTickContext: AnimationSyncMarkerTickContext? = null
        var syncSource = alignmentSource
        var resultLeader = candidateLeader
        val syncComputation = when {
            canUseMarkerSync -> {
                // leaderCandidates still holds the removed exclusive leaders, so they are filtered
                // out before being tried.
                val markerSource = chooseMarkerAlignmentSource(
                    alignmentSource = alignmentSource,
                    leaderCandidates = leaderCandidates.filter { candidate -> groupedMembers.any { it.id == candidate.id } },
                    validMarkers = validMarkers,
                    previousSyncSourceId = reusablePreviousSyncSourceId,
                    previousSyncSourceTime = reusablePreviousSyncSourceTime,
                    previousMarkerPosition = reusablePreviousMarkerPosition,
                )
                // No candidate yields a marker position, so the group falls back to length
                // alignment while still reporting the valid markers.
                if (markerSource == null) {
                    SyncComputation(
                        syncMode = SyncMode.LENGTH,
                        markerPosition = null,
                        followerTimes = computeFollowerTimesLengthBased(alignmentSource, groupedMembers, normalizedTime),
                        normalizedTime = normalizedTime,
                    )
                } else {
                    val markerSourceMember = markerSource.member
                    // If the alignment source (possibly the previous leader) gives the marker
                    // position, the ranked leader is still reported; otherwise the substituted
                    // candidate is reported as leader.
                    resultLeader = if (markerSourceMember.id == alignmentSource.id) {
                        candidateLeader
                    } else {
                        markerSourceMember
                    }
                    val resolvedMarkerPosition = markerSource.markerPosition
                    markerTickContext = markerSource.markerTickContext
                    syncSource = markerSourceMember
                    // Division is safe because chooseMarkerAlignmentSource skips members with a
                    // length of at most 1e-6.
                    val sourceNormalizedTime = (markerSourceMember.typedTime / markerSourceMember.maxLength).coerceIn(0f, 1f)
                    // Non-zero only when the same member was the sync source on the previous tick
                    // and its time was kept.
                    val leaderMoveDelta = computeLeaderMoveDelta(
                        alignmentSource = markerSourceMember,
                        previousSyncSourceId = reusablePreviousSyncSourceId,
                        previousSyncSourceTime = reusablePreviousSyncSourceTime,
                    )
                    SyncComputation(
                        syncMode = SyncMode.MARKER,
                        markerPosition = resolvedMarkerPosition,
                        followerTimes = computeFollowerTimesMarkerBased(
                            alignmentSource = markerSourceMember,
                            activeMembers = groupedMembers,
                            validMarkers = validMarkers,
                            leaderMarkerPosition = resolvedMarkerPosition,
                            markerTickContext = markerSource.markerTickContext,
                            leaderMoveDelta = leaderMoveDelta,
                            fallbackNormalizedTime = sourceNormalizedTime,
                        ),
                        normalizedTime = sourceNormalizedTime,
                    )
                }
            }
            // Members carry markers but the shared set is too small, so alignment is skipped
            // instead of falling back to length mode.
            hasMarkedMembers -> SyncComputation(
                syncMode = SyncMode.LENGTH,
                markerPosition = null,
                followerTimes = emptyMap(),
                normalizedTime = normalizedTime,
                alignmentSkippedReason = ALIGNMENT_SKIPPED_MARKED_WITHOUT_COMMON_MARKERS,
            )
            else -> SyncComputation(
                syncMode = SyncMode.LENGTH,
                markerPosition = null,
                followerTimes = computeFollowerTimesLengthBased(alignmentSource, groupedMembers, normalizedTime),
                normalizedTime = normalizedTime,
            )
        }

        return AlignResult(
            leaderId = resultLeader.id,
            leaderRef = resultLeader.ref,
            normalizedTime = syncComputation.normalizedTime,
            followerTimes = syncComputation.followerTimes,
            excludedExclusiveLeaders = excludedExclusiveLeaders,
            syncMode = syncComputation.syncMode,
            validMarkers = validMarkers,
            markerPosition = syncComputation.markerPosition,
            markerTickContext = markerTickContext,
            syncSourceId = syncSource.id,
            syncSourceRef = syncSource.ref,
            alignmentSkippedReason = syncComputation.alignmentSkippedReason,
        )
    }

    /**
     * Tries the alignment source first, then the other candidates in rank order, and returns the
     * first whose marker position is valid. Failing that, it returns the first candidate whose
     * current and start positions both have a marker boundary, or null.
     */
    private fun chooseMarkerAlignmentSource(
        alignmentSource: SyncMember,
        leaderCandidates: List<SyncMember>,
        validMarkers: Set<String>,
        previousSyncSourceId: String?,
        previousSyncSourceTime: Float?,
        previousMarkerPosition: AnimationSyncMarkerPosition?,
    ): MarkerAlignmentSource? {
        var fallback: MarkerAlignmentSource? = null
        val orderedCandidates = buildList {
            add(alignmentSource)
            leaderCandidates
                .asSequence()
                .filterNot { it.id == alignmentSource.id }
                .forEach { add(it) }
        }
        for (candidate in orderedCandidates) {
            if (candidate.maxLength <= 1e-6f) continue
            val markerPosition = candidate.computeMarkerPosition(validMarkers) ?: continue
            val markerTickContext = buildMarkerTickContext(
                alignmentSource = candidate,
                validMarkers = validMarkers,
                markerPosition = markerPosition,
                previousSyncSourceId = previousSyncSourceId,
                previousSyncSourceTime = previousSyncSourceTime,
                previousMarkerPosition = previousMarkerPosition,
            )
            if (markerPosition.isValid) {
                return MarkerAlignmentSource(candidate, markerPosition, markerTickContext)
            }
            // Only the earliest qualifying candidate is kept as fallback, so rank order is
            // preserved.
            if (
                fallback == null &&
                markerPosition.hasMarkerBoundary() &&
                markerTickContext.markerSyncStartPosition.hasMarkerBoundary()
            ) {
                fallback = MarkerAlignmentSource(candidate, markerPosition, markerTickContext)
            }
        }
        return fallback
    }

    /**
     * Intersects the leader's names with those of every other member that has markers. Members
     * without markers are skipped instead of emptying the set. Example: leader {A,B,C} and
     * followers {A,B} and {} give {A,B}; another follower with {A} would shrink it to {A}, which
     * returns empty.
     */
    private fun computeValidMarkers(
        leader: SyncMember,
        members: List<SyncMember>,
    ): Set<String> {
        if (leader.uniqueMarkerNames.isEmpty()) return emptySet()
        var validMarkers = leader.uniqueMarkerNames
        members
            .asSequence()
            .filter { it.id != leader.id }
            .map { it.uniqueMarkerNames }
            .filter { it.isNotEmpty() }
            .forEach { followerMarkers ->
                validMarkers = validMarkers.intersect(followerMarkers)
            }
        // Fewer than two shared names is treated as no marker sync.
        return validMarkers.takeIf { it.size >= 2 } ?: emptySet()
    }

    /**
     * Each follower with a usable length gets normalizedTime times its own length. Example: 0.25
     * on a follower of length 4 gives 1.0. Non-looping followers are set to their full length once
     * the fraction reaches 1.
     */
    private fun computeFollowerTimesLengthBased(
        alignmentSource: SyncMember,
        activeMembers: List<SyncMember>,
        normalizedTime: Float,
    ): Map<AnimationPlaybackInstance, Float> {
        return activeMembers
            .asSequence()
            .filter { it.id != alignmentSource.id }
            .mapNotNull { follower ->
                val len = follower.maxLength
                if (len <= 1e-6f) return@mapNotNull null
                val newTime = when (follower.loop) {
                    AnimationLoop.TRUE -> normalizedTime * len
                    AnimationLoop.ONCE,
                    AnimationLoop.HOLD_ON_LAST_FRAME,
                    -> if (normalizedTime < 1f) normalizedTime * len else len
                }
                follower.ref to newTime
            }
            .toMap()
    }

    /**
     * For each marked follower, tries three sources in order. First it advances the follower
     * through the tick context by the leader's delta; then it maps the leader's marker position
     * onto the follower; last it uses the source's normalized time, as in length mode.
     */
    private fun computeFollowerTimesMarkerBased(
        alignmentSource: SyncMember,
        activeMembers: List<SyncMember>,
        validMarkers: Set<String>,
        leaderMarkerPosition: AnimationSyncMarkerPosition,
        markerTickContext: AnimationSyncMarkerTickContext?,
        leaderMoveDelta: Float,
        fallbackNormalizedTime: Float,
    ): Map<AnimationPlaybackInstance, Float> {
        return activeMembers
            .asSequence()
            .filter { it.id != alignmentSource.id }
            .filter { it.uniqueMarkerNames.isNotEmpty() } // マーカーを持つフォロワーのみ対象
            .mapNotNull { follower ->
                val len = follower.maxLength
                if (len <= 1e-6f) return@mapNotNull null

                val markerTime = if (markerTickContext != null) {
                    AnimationSyncMarkerMath.advanceFollowerTimeByMarkerContext(
                        syncMarkers = follower.syncMarkers,
                        validMarkers = validMarkers,
                        markerTickContext = markerTickContext,
                        currentTime = follower.typedTime,
                        maxLength = follower.maxLength,
                        loop = follower.loop,
                        leaderDelta = leaderMoveDelta,
                    ) ?: follower.computeTimeFromMarkerPosition(leaderMarkerPosition, validMarkers)
                } else {
                    follower.computeTimeFromMarkerPosition(leaderMarkerPosition, validMarkers)
                }
                val newTime = markerTime
                    ?: when (follower.loop) {
                        AnimationLoop.TRUE -> fallbackNormalizedTime * len
                        AnimationLoop.ONCE,
                        AnimationLoop.HOLD_ON_LAST_FRAME,
                        -> if (fallbackNormalizedTime < 1f) fallbackNormalizedTime * len else len
                    }
                follower.ref to newTime
            }
            .toMap()
    }

    /**
     * Signed distance the sync source moved since the previous tick; 0 unless it is the same
     * source with a known previous time.
     */
    private fun computeLeaderMoveDelta(
        alignmentSource: SyncMember,
        previousSyncSourceId: String?,
        previousSyncSourceTime: Float?,
    ): Float {
        if (
            previousSyncSourceId != alignmentSource.id ||
            previousSyncSourceTime == null
        ) {
            return 0f
        }

        val duration = alignmentSource.maxLength
        // Written as a negated comparison so a NaN length also returns 0.
        if (!(duration > 1e-6f)) return 0f
        // A finite moveDelta supplied with the member takes precedence over the time difference.
        alignmentSource.moveDelta?.takeIf { it.isFinite() }?.let { return it }

        val previousTime = previousSyncSourceTime.coerceIn(0f, duration)
        val currentTime = alignmentSource.typedTime.coerceIn(0f, duration)
        // Non-looping clips use the plain difference with no wrap.
        return if (alignmentSource.loop != AnimationLoop.TRUE) {
            currentTime - previousTime
        } else if (alignmentSource.playRate >= 0f) {
            // Forward looping with wrap: length 2, previous 1.8, current 0.2 gives (2-1.8)+0.2 =
            // 0.4.
            if (currentTime >= previousTime) {
                currentTime - previousTime
            } else {
                (duration - previousTime) + currentTime
            }
        } else if (currentTime <= previousTime) {
            currentTime - previousTime
        } else {
            -(previousTime + (duration - currentTime))
        }
    }

    /**
     * The start position exists only when the same member was the previous source. It prefers the
     * stored previous marker position if it has a boundary and all its marker names are still
     * valid. Otherwise it recomputes from the previous time, and it is INVALID when neither works.
     * The end position is always the current one.
     */
    private fun buildMarkerTickContext(
        alignmentSource: SyncMember,
        validMarkers: Set<String>,
        markerPosition: AnimationSyncMarkerPosition,
        previousSyncSourceId: String?,
        previousSyncSourceTime: Float?,
        previousMarkerPosition: AnimationSyncMarkerPosition?,
    ): AnimationSyncMarkerTickContext {
        val sameSource = previousSyncSourceId == alignmentSource.id
        val startPosition =
            if (!sameSource) {
                null
            } else {
                previousMarkerPosition
                    ?.takeIf { it.hasMarkerBoundary() && markerNamesRemainValid(it, validMarkers) }
                    ?: previousSyncSourceTime?.let {
                        AnimationSyncMarkerMath.computeMarkerPosition(
                            syncMarkers = alignmentSource.syncMarkers,
                            validMarkers = validMarkers,
                            currentTime = it,
                            maxLength = alignmentSource.maxLength,
                            loop = alignmentSource.loop,
                        )
                    }
            } ?: AnimationSyncMarkerPosition.INVALID
        // Passed markers are measured from the previous time only for the same source; otherwise
        // no previous time is given.
        val passedMarkers = AnimationSyncMarkerMath.computeMarkersPassedThisTick(
            syncMarkers = alignmentSource.syncMarkers,
            validMarkers = validMarkers,
            previousTime = if (sameSource) previousSyncSourceTime else null,
            currentTime = alignmentSource.typedTime,
            maxLength = alignmentSource.maxLength,
            loop = alignmentSource.loop,
            playRate = alignmentSource.playRate,
        )

        return AnimationSyncMarkerTickContext(
            validMarkers = validMarkers,
            markerSyncStartPosition = startPosition,
            markerSyncEndPosition = markerPosition,
            markersPassedThisTick = passedMarkers.toMutableList(),
        )
    }

    /**
     * A missing previous or next name counts as still valid; only a name outside the current set
     * invalidates the position.
     */
    private fun markerNamesRemainValid(
        markerPosition: AnimationSyncMarkerPosition,
        validMarkers: Set<String>,
    ): Boolean {
        val previousName = markerPosition.previousMarkerName
        val nextName = markerPosition.nextMarkerName
        return (previousName == null || validMarkers.contains(previousName)) &&
            (nextName == null || validMarkers.contains(nextName))
    }

    private fun selectLeader(members: List<SyncMember>): SyncMember? {
        return sortLeaderCandidates(members).firstOrNull()
    }

    /**
     * Pairs each member with its index so equal scores keep input order.
     */
    private fun sortLeaderCandidates(members: List<SyncMember>): List<SyncMember> {
        return members
            .mapIndexed { index, member -> index to member }
            .sortedWith(
                compareByDescending<Pair<Int, SyncMember>> { it.second.computeLeaderScore() }
                    .thenBy { it.first },
            )
            .map { it.second }
    }
}
