/*
 * Relates a playback time to named sync markers on a clip timeline, so that one animation's time
 * can be derived from another's progress through its markers. Each public function first filters
 * the caller's markers to the allowed names and sorts them by time, then by trackIndex, keeping
 * each marker's index in the caller's list. Crossed markers for a tick are found by directed
 * distance from the previous time. A single time becomes an AnimationSyncMarkerPosition, a
 * fraction between the markers around it, and such a position can be mapped back to a time. The
 * follower path walks from the start position's segment through the crossed markers to the end
 * position's segment, resolving the end position directly whenever that walk cannot proceed; no
 * state is kept between calls.
 */
package cn.velvatec.animation.playback.sync

import cn.velvatec.animation.asset.AnimationLoop
import kotlin.math.abs
import kotlin.math.min

/**
 * Pure functions for sync-marker time computation. All methods are stateless; callers
 * pass in any state they track between ticks.
 */
object AnimationSyncMarkerMath {
    /**
     * Returns the sync markers the tick from [previousTime] to [currentTime] crossed.
     * Order is by time-from-previousTime ascending (closest-in-play first).
     *
     * [playRate] sign determines the direction of travel.
     */
    fun computeMarkersPassedThisTick(
        syncMarkers: List<AnimationSyncMarker>,
        validMarkers: Set<String>,
        previousTime: Float?,
        currentTime: Float,
        maxLength: Float,
        loop: AnimationLoop,
        playRate: Float = 1f,
    ): List<AnimationSyncPassedMarker> {
        // With no previous time there is no interval to scan, so a null previous time yields no
        // markers.
        if (previousTime == null) return emptyList()
        if (syncMarkers.isEmpty() || validMarkers.isEmpty()) return emptyList()
        // The comparison is written negated so that a NaN length is rejected too, because every
        // comparison with NaN is false.
        if (!(maxLength > 1e-6f)) return emptyList()

        // Keeps only markers whose name is in validMarkers and orders them by time, with
        // trackIndex breaking ties. Each marker's position in the caller's list is recorded as
        // authoredIndex, so results can point back at the exact authored entry after sorting.
        val validSyncMarkers = syncMarkers
            .withIndex()
            .filter { it.value.markerName in validMarkers }
            .sortedWith(compareBy<IndexedValue<AnimationSyncMarker>> { it.value.time }.thenBy { it.value.trackIndex })
            .map { IndexedMarker(authoredIndex = it.index, marker = it.value) }
        if (validSyncMarkers.isEmpty()) return emptyList()

        val epsilon = 1e-6f
        val looping = loop == AnimationLoop.TRUE
        // A playRate of exactly zero counts as forward.
        val forward = playRate >= 0f

        // A non-looping time at or past the end is clamped to maxLength rather than wrapped, so a
        // clip that has run out keeps its end point at maxLength instead of jumping back to 0. All
        // other times are wrapped into [0, maxLength).
        val start = if (!looping && previousTime >= maxLength) maxLength else normalizeTime(previousTime, maxLength)
        val end = if (!looping && currentTime >= maxLength) maxLength else normalizeTime(currentTime, maxLength)
        // Both times are wrapped first (except a non-looping time at the full length), so a looping
        // tick that covers exactly one full loop also lands here and reports no markers.
        if (abs(start - end) <= epsilon) return emptyList()
        // Null means the end lies behind the start in a non-looping clip, for example forward from
        // 1.5 to 0.2. That end cannot be reached without wrapping, so nothing is reported.
        val distanceToEnd = markerTimeDistanceDirected(start, end, maxLength, looping, forward)
            ?: return emptyList()
        if (distanceToEnd <= epsilon) return emptyList()

        val passedMarkers = mutableListOf<Pair<Float, AnimationSyncPassedMarker>>()
        for (indexedMarker in validSyncMarkers) {
            val markerTime = normalizeTime(indexedMarker.marker.time, maxLength)
            // Each marker's distance is measured from start in the travel direction. Looping
            // example with length 2, forward, start 1.8 and end 0.3: distanceToEnd = 2 - 1.8 + 0.3
            // = 0.5; a marker at 1.9 is 0.1 away and one at 0.1 is 0.3 away.
            val distanceToMarker = markerTimeDistanceDirected(start, markerTime, maxLength, looping, forward)
                ?: continue
            // Markers within epsilon of the start or of the end are left out, so only markers
            // strictly inside the interval count.
            if (distanceToMarker <= epsilon || distanceToMarker >= distanceToEnd - epsilon) continue
            // deltaTimeWhenPassed is the part of the tick left after reaching the marker. In the
            // example above, the marker at 1.9 gets 0.5 - 0.1 = 0.4 and the one at 0.1 gets 0.2.
            val timeRemaining = (distanceToEnd - distanceToMarker).coerceAtLeast(0f)
            // Negated when playing backwards, so the sign of the value follows the sign of
            // playRate.
            val signedTimeRemaining = if (forward) timeRemaining else -timeRemaining
            val passedMarker = AnimationSyncPassedMarker(
                markerName = indexedMarker.marker.markerName,
                deltaTimeWhenPassed = signedTimeRemaining,
                markerIndex = indexedMarker.authoredIndex,
            )
            passedMarkers += distanceToMarker to passedMarker
        }

        // Sorting by directed distance puts markers in the order the cursor met them, which
        // differs from time order when the tick wraps (1.9 comes before 0.1 above). sortedBy is
        // stable, so equal distances keep their time-then-trackIndex order.
        return passedMarkers
            .sortedBy { it.first }
            .map { it.second }
    }

    /**
     * Snap a [currentTime] back into the marker frame of reference. Returns null when there
     * are no valid markers or the animation length is degenerate.
     */
    fun computeMarkerPosition(
        syncMarkers: List<AnimationSyncMarker>,
        validMarkers: Set<String>,
        currentTime: Float,
        maxLength: Float,
        loop: AnimationLoop,
    ): AnimationSyncMarkerPosition? {
        // Returns null rather than a position when no marker can qualify or the length is zero,
        // negative or NaN.
        if (syncMarkers.isEmpty() || validMarkers.isEmpty()) return null
        if (!(maxLength > 1e-6f)) return null

        val validSyncMarkers = syncMarkers
            .withIndex()
            .filter { it.value.markerName in validMarkers }
            .sortedWith(compareBy<IndexedValue<AnimationSyncMarker>> { it.value.time }.thenBy { it.value.trackIndex })
            .map { IndexedMarker(authoredIndex = it.index, marker = it.value) }
        if (validSyncMarkers.isEmpty()) return null

        // currentTime is compared against marker times as given, without being wrapped into [0,
        // maxLength).
        val normalizedTime = currentTime
        var prevIndexed: IndexedMarker? = null
        var nextIndexed: IndexedMarker? = null
        // Because the list is time-sorted, the scan leaves prevIndexed at the last marker strictly
        // before the time and nextIndexed at the first marker at or after it. A marker exactly at
        // the time counts as next.
        for (indexedMarker in validSyncMarkers) {
            if (indexedMarker.marker.time < normalizedTime) {
                prevIndexed = indexedMarker
            } else {
                nextIndexed = indexedMarker
                break
            }
        }

        if (prevIndexed == null && nextIndexed != null) {
            // Non-looping with the time before the first marker: there is no marker behind, so the
            // position is the fraction of the way from 0 to the first marker, with -1 as
            // previousMarkerIndex. Example: a first marker at 0.4 and a time of 0.1 give 0.25.
            if (loop != AnimationLoop.TRUE) {
                val first = nextIndexed
                val markerTime = first.marker.time.coerceAtLeast(0f)
                // A first marker at time 0 leaves no span to divide by, so the position is 1.
                val position = if (markerTime > 1e-6f) {
                    (normalizedTime.coerceIn(0f, markerTime) / markerTime).coerceIn(0f, 1f)
                } else {
                    1f
                }
                return AnimationSyncMarkerPosition(
                    previousMarkerName = null,
                    nextMarkerName = first.marker.markerName,
                    positionBetweenMarkers = position,
                    previousMarkerIndex = -1,
                    nextMarkerIndex = first.authoredIndex,
                )
            }
            // Looping: the last marker becomes the previous one, reached by wrapping back over the
            // end of the clip.
            prevIndexed = validSyncMarkers.last()
        } else if (prevIndexed != null && nextIndexed == null) {
            // Non-looping with the time after the last marker: the span runs from that marker to
            // the clip end, with -1 as nextMarkerIndex. Example: last marker at 1.5, maxLength 2
            // and time 1.75 give (1.75 - 1.5) / 0.5 = 0.5.
            if (loop != AnimationLoop.TRUE) {
                val last = prevIndexed
                val markerTime = (maxLength - last.marker.time).coerceAtLeast(0f)
                val position = if (markerTime > 1e-6f) {
                    ((normalizedTime.coerceIn(last.marker.time, maxLength) - last.marker.time) / markerTime)
                        .coerceIn(0f, 1f)
                } else {
                    1f
                }
                return AnimationSyncMarkerPosition(
                    previousMarkerName = last.marker.markerName,
                    nextMarkerName = null,
                    positionBetweenMarkers = position,
                    previousMarkerIndex = last.authoredIndex,
                    nextMarkerIndex = -1,
                )
            }
            // Looping: the first marker becomes the next one, reached by wrapping forward past the
            // end.
            nextIndexed = validSyncMarkers.first()
        } else if (prevIndexed == null && nextIndexed == null) {
            return null
        }

        val prev = prevIndexed ?: return null
        val next = nextIndexed ?: return null
        // A next marker that is not later than the previous one means the segment wraps through
        // the clip end. This also covers a single valid marker in a looping clip, where prev and
        // next are the same entry and the segment spans all of maxLength.
        val segmentTime = if (next.marker.time > prev.marker.time) {
            next.marker.time - prev.marker.time
        } else {
            maxLength - prev.marker.time + next.marker.time
        }

        // Guards the division below; a segment of near-zero length reports position 0.
        if (segmentTime <= 1e-6f) {
            return AnimationSyncMarkerPosition(
                previousMarkerName = prev.marker.markerName,
                nextMarkerName = next.marker.markerName,
                positionBetweenMarkers = 0f,
                previousMarkerIndex = prev.authoredIndex,
                nextMarkerIndex = next.authoredIndex,
            )
        }

        // A time below the previous marker sits in the wrapped part of the segment. Example with
        // markers at 0.5 and 1.5, maxLength 2, looping and time 0.2: prev is 1.5 and next is 0.5,
        // segmentTime = 2 - 1.5 + 0.5 = 1.0, timeInSegment = 2 - 1.5 + 0.2 = 0.7, so the position
        // is 0.7.
        val timeInSegment = if (normalizedTime >= prev.marker.time) {
            normalizedTime - prev.marker.time
        } else {
            maxLength - prev.marker.time + normalizedTime
        }
        val position = (timeInSegment / segmentTime).coerceIn(0f, 1f)
        return AnimationSyncMarkerPosition(
            previousMarkerName = prev.marker.markerName,
            nextMarkerName = next.marker.markerName,
            positionBetweenMarkers = position,
            previousMarkerIndex = prev.authoredIndex,
            nextMarkerIndex = next.authoredIndex,
        )
    }

    /**
     * Inverse of [computeMarkerPosition]: given a marker-space position, return the
     * absolute time it refers to (or null when the position cannot be resolved).
     */
    fun computeTimeFromMarkerPosition(
        syncMarkers: List<AnimationSyncMarker>,
        validMarkers: Set<String>,
        markerPosition: AnimationSyncMarkerPosition,
        maxLength: Float,
        loop: AnimationLoop,
        referenceTime: Float? = null,
    ): Float? {
        if (!markerPosition.hasMarkerBoundary()) return null
        if (syncMarkers.isEmpty() || validMarkers.isEmpty()) return null
        if (!(maxLength > 1e-6f)) return null

        // Authored indices stored in markerPosition only line up with this list when the position
        // was built from the same syncMarkers list.
        val validSyncMarkers = syncMarkers
            .withIndex()
            .filter { it.value.markerName in validMarkers }
            .sortedWith(compareBy<IndexedValue<AnimationSyncMarker>> { it.value.time }.thenBy { it.value.trackIndex })
            .map { IndexedMarker(authoredIndex = it.index, marker = it.value) }
        if (validSyncMarkers.isEmpty()) return null

        val prevName = markerPosition.previousMarkerName
        val nextName = markerPosition.nextMarkerName

        return when {
            // Only a next marker: the position is a fraction of the span from 0 to that marker, so
            // a next marker at 0.4 with position 0.25 gives 0.1.
            prevName == null && nextName != null -> {
                // The stored authored index selects the exact marker when it still matches;
                // otherwise the earliest marker with that name is used.
                val nextMarker = markerByNameAndOptionalIndex(
                    validSyncMarkers = validSyncMarkers,
                    markerName = nextName,
                    authoredIndex = markerPosition.nextMarkerIndex,
                ) ?: return null
                val position = markerPosition.positionBetweenMarkers.coerceIn(0f, 1f)
                (nextMarker.marker.time * position).coerceIn(0f, maxLength)
            }
            // Only a previous marker: the position spans from that marker to the clip end, so a
            // marker at 1.5 with maxLength 2 and position 0.5 gives 1.75.
            prevName != null && nextName == null -> {
                val prevMarker = markerByNameAndOptionalIndex(
                    validSyncMarkers = validSyncMarkers,
                    markerName = prevName,
                    authoredIndex = markerPosition.previousMarkerIndex,
                ) ?: return null
                val segmentTime = (maxLength - prevMarker.marker.time).coerceAtLeast(0f)
                val position = markerPosition.positionBetweenMarkers.coerceIn(0f, 1f)
                (prevMarker.marker.time + segmentTime * position).coerceIn(0f, maxLength)
            }
            prevName != null && nextName != null -> {
                val looping = loop == AnimationLoop.TRUE
                // Names can repeat along the timeline, so every place where a marker named
                // prevName is directly followed, in sorted order, by one named nextName is a
                // candidate.
                val segments = findAdjacentMarkerSegments(
                    validSyncMarkers = validSyncMarkers,
                    previousMarkerName = prevName,
                    nextMarkerName = nextName,
                    looping = looping,
                )
                // When no adjacent pair exists, the earliest marker of each name is used, even
                // though that pair may not be adjacent. For a wrapping pair in a non-looping clip,
                // computeTimeInSegment returns null, and that null becomes the result. If either
                // name is missing, the position is scaled over the whole clip.
                if (segments.isEmpty()) {
                    val prevMarker = validSyncMarkers.firstOrNull { it.marker.markerName == prevName }
                    val nextMarker = validSyncMarkers.firstOrNull { it.marker.markerName == nextName }
                    if (prevMarker != null && nextMarker != null) {
                        computeTimeInSegment(prevMarker, nextMarker, markerPosition.positionBetweenMarkers, maxLength, loop)
                    } else {
                        (markerPosition.positionBetweenMarkers * maxLength).coerceIn(0f, maxLength)
                    }
                } else {
                    // Segments that cannot be resolved, such as a wrapping pair in a non-looping
                    // clip, are dropped.
                    val candidates = segments.mapNotNull { segment ->
                        val time = computeTimeInSegment(
                            prevMarker = segment.previous,
                            nextMarker = segment.next,
                            positionBetweenMarkers = markerPosition.positionBetweenMarkers,
                            maxLength = maxLength,
                            loop = loop,
                        ) ?: return@mapNotNull null
                        segment to time
                    }
                    if (candidates.isEmpty()) {
                        (markerPosition.positionBetweenMarkers * maxLength).coerceIn(0f, maxLength)
                    } else {
                        // Candidates are chosen in this order: the segment whose authored indices
                        // match the position; the earliest candidate when there is no finite
                        // referenceTime; otherwise the candidate nearest referenceTime around the
                        // loop. Example: candidates 0.3 and 1.3 with reference 1.1 in length 2
                        // pick 1.3, at distance 0.2 against 0.8.
                        candidates.firstOrNull { (segment, _) ->
                            segmentMatchesAuthoredIndices(segment, markerPosition)
                        }?.second ?: if (referenceTime == null || !referenceTime.isFinite()) {
                            candidates.first().second
                        } else {
                            val normalizedReference = normalizeTime(referenceTime, maxLength)
                            candidates.minBy { (_, time) ->
                                markerTimeDistance(
                                    normalizedReference,
                                    normalizeTime(time, maxLength),
                                    maxLength,
                                    looping,
                                )
                            }.second
                        }
                    }
                }
            }
            else -> null
        }
    }

    /**
     * Per-tick follower progress for sync-marker driven syncing. Where
     * [computeTimeFromMarkerPosition] re-resolves the segment every call,
     * this version uses the start/end marker positions and the per-tick
     * [AnimationSyncMarkerTickContext.markersPassedThisTick] to traverse
     * segments forward (or backward, depending on [leaderDelta]). It falls
     * back to [computeTimeFromMarkerPosition] when the inputs are too
     * degenerate to advance through markers cleanly.
     */
    fun advanceFollowerTimeByMarkerContext(
        syncMarkers: List<AnimationSyncMarker>,
        validMarkers: Set<String>,
        markerTickContext: AnimationSyncMarkerTickContext,
        currentTime: Float,
        maxLength: Float,
        loop: AnimationLoop,
        leaderDelta: Float,
    ): Float? {
        // Without an end position bounded by a marker there is nothing to resolve, so the result
        // is null.
        val markerSyncEndPosition = markerTickContext.markerSyncEndPosition.takeIf {
            it.hasMarkerBoundary()
        } ?: return null
        if (syncMarkers.isEmpty() || validMarkers.isEmpty()) return null
        if (!(maxLength > 1e-6f)) return null

        val validSyncMarkers = sortedValidMarkers(syncMarkers, validMarkers)
        if (validSyncMarkers.isEmpty()) return null

        // Without a usable start position the walk has no place to begin, so the end position is
        // resolved directly, with currentTime choosing among repeated segments.
        val markerSyncStartPosition = markerTickContext.markerSyncStartPosition.takeIf {
            it.hasMarkerBoundary()
        } ?: return computeTimeFromMarkerPosition(
            syncMarkers = syncMarkers,
            validMarkers = validMarkers,
            markerPosition = markerSyncEndPosition,
            maxLength = maxLength,
            loop = loop,
            referenceTime = currentTime,
        )

        val looping = loop == AnimationLoop.TRUE
        // A leaderDelta of exactly zero counts as forward.
        val forward = leaderDelta >= 0f
        val passedMarkers = markerTickContext.markersPassedThisTick

        // When isValid is false and no marker was crossed, a follower heading toward an open side
        // (forward with no next marker, or backward with no previous one) advances by leaderDelta,
        // so 1.2 + 0.1 gives 1.3. Otherwise it stays at currentTime. Both results are clamped to
        // [0, maxLength].
        if (!markerSyncStartPosition.isValid && passedMarkers.isEmpty()) {
            val shouldAdvanceAtBoundary = (forward && markerSyncStartPosition.nextMarkerName == null) ||
                (!forward && markerSyncStartPosition.previousMarkerName == null)
            return if (shouldAdvanceAtBoundary) {
                (currentTime + leaderDelta).coerceIn(0f, maxLength)
            } else {
                currentTime.coerceIn(0f, maxLength)
            }
        }

        // Resolves which concrete pair of markers the start position refers to. A start position
        // missing either name yields no segment, so the end position is resolved directly instead.
        val startSegment = findBestAdjacentMarkerSegment(
            validSyncMarkers = validSyncMarkers,
            markerPosition = markerSyncStartPosition,
            maxLength = maxLength,
            loop = loop,
            referenceTime = currentTime,
        ) ?: return computeTimeFromMarkerPosition(
            syncMarkers = syncMarkers,
            validMarkers = validMarkers,
            markerPosition = markerSyncEndPosition,
            maxLength = maxLength,
            loop = loop,
            referenceTime = currentTime,
        )

        // indexOf relies on data-class equality, which includes authoredIndex, so it finds the
        // exact entries of the chosen segment.
        var startPreviousIndex = validSyncMarkers.indexOf(startSegment.previous)
        var startNextIndex = validSyncMarkers.indexOf(startSegment.next)
        if (startPreviousIndex < 0 || startNextIndex < 0) return null

        // In the forward walk, each crossed marker is searched for from the current next index,
        // inclusive, so the first crossed marker normally matches the start segment's own next
        // marker. After the loop, startNextIndex points at the last crossed marker.
        if (forward) {
            for (passedMarker in passedMarkers) {
                startPreviousIndex = startNextIndex
                startNextIndex = advanceMarkerForward(
                    validSyncMarkers = validSyncMarkers,
                    startIndex = startNextIndex,
                    markerName = passedMarker.markerName,
                    looping = looping,
                ) ?: return computeTimeFromMarkerPosition(
                    syncMarkers = syncMarkers,
                    validMarkers = validMarkers,
                    markerPosition = markerSyncEndPosition,
                    maxLength = maxLength,
                    loop = loop,
                    referenceTime = currentTime,
                )
            }
            // When markers were crossed but the end position has no next marker, the follower
            // keeps currentTime instead of being moved.
            if (passedMarkers.isNotEmpty() && markerSyncEndPosition.nextMarkerName == null) {
                return currentTime.coerceIn(0f, maxLength)
            }
            if (passedMarkers.isNotEmpty()) {
                val endNextMarkerName = markerSyncEndPosition.nextMarkerName ?: return null
                startPreviousIndex = startNextIndex
                startNextIndex = advanceMarkerForward(
                    validSyncMarkers = validSyncMarkers,
                    startIndex = if (looping) (startNextIndex + 1) % validSyncMarkers.size else startNextIndex + 1,
                    markerName = endNextMarkerName,
                    looping = looping,
                ) ?: return computeTimeFromMarkerPosition(
                    syncMarkers = syncMarkers,
                    validMarkers = validMarkers,
                    markerPosition = markerSyncEndPosition,
                    maxLength = maxLength,
                    loop = loop,
                    referenceTime = currentTime,
                )
            }
        } else {
            // The backward walk mirrors the forward one: each crossed marker is searched for from
            // the current previous index downward, inclusive, so startPreviousIndex ends on the
            // last crossed marker.
            for (passedMarker in passedMarkers) {
                startNextIndex = startPreviousIndex
                startPreviousIndex = advanceMarkerBackward(
                    validSyncMarkers = validSyncMarkers,
                    startIndex = startPreviousIndex,
                    markerName = passedMarker.markerName,
                    looping = looping,
                ) ?: return computeTimeFromMarkerPosition(
                    syncMarkers = syncMarkers,
                    validMarkers = validMarkers,
                    markerPosition = markerSyncEndPosition,
                    maxLength = maxLength,
                    loop = loop,
                    referenceTime = currentTime,
                )
            }
            // Mirrors the forward case: when the end position has no previous marker, currentTime
            // is kept.
            if (passedMarkers.isNotEmpty() && markerSyncEndPosition.previousMarkerName == null) {
                return currentTime.coerceIn(0f, maxLength)
            }
            if (passedMarkers.isNotEmpty()) {
                val endPreviousMarkerName = markerSyncEndPosition.previousMarkerName ?: return null
                startNextIndex = startPreviousIndex
                // The final segment ends at the last crossed marker and starts at the nearest
                // earlier marker named like the end position's previous marker. The search wraps
                // below index 0 only when looping.
                startPreviousIndex = advanceMarkerBackward(
                    validSyncMarkers = validSyncMarkers,
                    startIndex = if (looping) {
                        (startPreviousIndex - 1 + validSyncMarkers.size) % validSyncMarkers.size
                    } else {
                        startPreviousIndex - 1
                    },
                    markerName = endPreviousMarkerName,
                    looping = looping,
                ) ?: return computeTimeFromMarkerPosition(
                    syncMarkers = syncMarkers,
                    validMarkers = validMarkers,
                    markerPosition = markerSyncEndPosition,
                    maxLength = maxLength,
                    loop = loop,
                    referenceTime = currentTime,
                )
            }
        }

        // With no crossed markers the indices still describe the start segment, so the end
        // position's fraction is applied inside that segment.
        val prev = validSyncMarkers.getOrNull(startPreviousIndex) ?: return null
        val next = validSyncMarkers.getOrNull(startNextIndex) ?: return null
        // A wrapping segment in a non-looping clip gives null here, and the end position is then
        // resolved from scratch.
        return computeTimeInSegment(
            prevMarker = prev,
            nextMarker = next,
            positionBetweenMarkers = markerSyncEndPosition.positionBetweenMarkers,
            maxLength = maxLength,
            loop = loop,
        ) ?: computeTimeFromMarkerPosition(
            syncMarkers = syncMarkers,
            validMarkers = validMarkers,
            markerPosition = markerSyncEndPosition,
            maxLength = maxLength,
            loop = loop,
            referenceTime = currentTime,
        )
    }

    /**
     * Uses the same filter and ordering as the inline lists in the public functions above, so
     * indices into the result agree across them.
     */
    private fun sortedValidMarkers(
        syncMarkers: List<AnimationSyncMarker>,
        validMarkers: Set<String>,
    ): List<IndexedMarker> = syncMarkers.withIndex()
        .filter { it.value.markerName in validMarkers }
        .sortedWith(compareBy<IndexedValue<AnimationSyncMarker>> { it.value.time }.thenBy { it.value.trackIndex })
        .map { IndexedMarker(authoredIndex = it.index, marker = it.value) }

    private fun markerByNameAndOptionalIndex(
        validSyncMarkers: List<IndexedMarker>,
        markerName: String,
        authoredIndex: Int,
    ): IndexedMarker? {
        // -1 and -2 are not treated as authored indices; any other value must match both the index
        // and the name.
        if (authoredIndex != -2 && authoredIndex != -1) {
            validSyncMarkers.firstOrNull {
                it.authoredIndex == authoredIndex && it.marker.markerName == markerName
            }?.let { return it }
        }
        // Otherwise, falls back to the earliest marker with that name in time order.
        return validSyncMarkers.firstOrNull { it.marker.markerName == markerName }
    }

    private fun findAdjacentMarkerSegments(
        validSyncMarkers: List<IndexedMarker>,
        previousMarkerName: String,
        nextMarkerName: String,
        looping: Boolean,
    ): List<MarkerSegment> {
        if (validSyncMarkers.isEmpty()) return emptyList()

        val segments = mutableListOf<MarkerSegment>()
        for (index in validSyncMarkers.indices) {
            val previous = validSyncMarkers[index]
            if (previous.marker.markerName != previousMarkerName) continue

            // Takes the neighbour in time order. The last marker wraps to the first only when
            // looping; otherwise it forms no segment. With a single marker in a looping clip, the
            // segment joins that marker to itself.
            val next = validSyncMarkers.getOrNull(index + 1)
                ?: validSyncMarkers.firstOrNull().takeIf { looping && it != null }
                ?: continue
            if (next.marker.markerName != nextMarkerName) continue

            segments += MarkerSegment(
                previous = previous,
                next = next,
            )
        }
        return segments
    }

    /**
     * Picks one concrete segment for a position: the one whose authored indices match, or else the
     * one whose resolved time is nearest referenceTime around the loop. Segments that cannot be
     * resolved rank last through Float.MAX_VALUE, and ties go to the earliest segment.
     */
    private fun findBestAdjacentMarkerSegment(
        validSyncMarkers: List<IndexedMarker>,
        markerPosition: AnimationSyncMarkerPosition,
        maxLength: Float,
        loop: AnimationLoop,
        referenceTime: Float,
    ): MarkerSegment? {
        // A position that is open on either side has no segment, so the result is null.
        val previousMarkerName = markerPosition.previousMarkerName ?: return null
        val nextMarkerName = markerPosition.nextMarkerName ?: return null
        val looping = loop == AnimationLoop.TRUE
        val normalizedReference = normalizeTime(referenceTime, maxLength)
        val segments = findAdjacentMarkerSegments(
            validSyncMarkers = validSyncMarkers,
            previousMarkerName = previousMarkerName,
            nextMarkerName = nextMarkerName,
            looping = looping,
        )
        return segments.firstOrNull { segment ->
            segmentMatchesAuthoredIndices(segment, markerPosition)
        } ?: segments.minByOrNull { segment ->
            computeTimeInSegment(
                prevMarker = segment.previous,
                nextMarker = segment.next,
                positionBetweenMarkers = markerPosition.positionBetweenMarkers,
                maxLength = maxLength,
                loop = loop,
            )?.let { segmentTime ->
                markerTimeDistance(normalizedReference, normalizeTime(segmentTime, maxLength), maxLength, looping)
            } ?: Float.MAX_VALUE
        }
    }

    private fun segmentMatchesAuthoredIndices(
        segment: MarkerSegment,
        markerPosition: AnimationSyncMarkerPosition,
    ): Boolean {
        val previousIndex = markerPosition.previousMarkerIndex
        val nextIndex = markerPosition.nextMarkerIndex
        // A sentinel index on either side cannot identify a segment, so only exact authored
        // indices on both sides count as a match.
        if (previousIndex == -2 || nextIndex == -2 || previousIndex == -1 || nextIndex == -1) return false
        return segment.previous.authoredIndex == previousIndex &&
            segment.next.authoredIndex == nextIndex
    }

    /**
     * Returns the index of the first marker named markerName at or after startIndex in time order,
     * wrapping to 0 only when looping. Example with names A, B, C, start 2 and target A: looping,
     * C fails, the index wraps to 0 and A is found, giving 0; without looping the result is null.
     */
    private fun advanceMarkerForward(
        validSyncMarkers: List<IndexedMarker>,
        startIndex: Int,
        markerName: String,
        looping: Boolean,
    ): Int? {
        if (validSyncMarkers.isEmpty()) return null

        var index = startIndex
        // size + 1 steps visit every entry at least once even when the scan starts mid-list. A
        // name that is never found therefore ends in null instead of looping forever.
        repeat(validSyncMarkers.size + 1) {
            // An out-of-range start, such as one past the end in a non-looping clip, gives null.
            if (index !in validSyncMarkers.indices) return null
            if (validSyncMarkers[index].marker.markerName == markerName) return index
            index += 1
            if (index >= validSyncMarkers.size) {
                if (!looping) return null
                index = 0
            }
        }
        return null
    }

    /**
     * Mirrors advanceMarkerForward, scanning toward earlier markers and wrapping to the last index
     * only when looping.
     */
    private fun advanceMarkerBackward(
        validSyncMarkers: List<IndexedMarker>,
        startIndex: Int,
        markerName: String,
        looping: Boolean,
    ): Int? {
        if (validSyncMarkers.isEmpty()) return null

        var index = startIndex
        repeat(validSyncMarkers.size + 1) {
            if (index !in validSyncMarkers.indices) return null
            if (validSyncMarkers[index].marker.markerName == markerName) return index
            index -= 1
            if (index < 0) {
                if (!looping) return null
                index = validSyncMarkers.lastIndex
            }
        }
        return null
    }

    private fun computeTimeInSegment(
        prevMarker: IndexedMarker,
        nextMarker: IndexedMarker,
        positionBetweenMarkers: Float,
        maxLength: Float,
        loop: AnimationLoop,
    ): Float? {
        // A next marker that is not later than the previous one means the segment wraps through
        // the clip end. Only a looping clip allows that; otherwise the result is null.
        val segmentTime = if (nextMarker.marker.time > prevMarker.marker.time) {
            nextMarker.marker.time - prevMarker.marker.time
        } else {
            if (loop != AnimationLoop.TRUE) return null
            maxLength - prevMarker.marker.time + nextMarker.marker.time
        }
        val clampedPosition = positionBetweenMarkers.coerceIn(0f, 1f)
        var time = prevMarker.marker.time + segmentTime * clampedPosition
        // A wrapped segment can produce a time past the end, which is brought back into the clip.
        // Example: prev 1.5, next 0.5, maxLength 2 and position 0.75 give a segment of 1.0 and a
        // time of 2.25, so the result is 0.25.
        if (time > maxLength && loop == AnimationLoop.TRUE) {
            time -= maxLength
        }
        return time.coerceIn(0f, maxLength)
    }

    /**
     * Wraps any time into [0, maxLength). Kotlin's % keeps the sign of the dividend, so -0.5 % 2
     * is -0.5, and adding the length turns it into 1.5.
     */
    private fun normalizeTime(time: Float, maxLength: Float): Float {
        if (maxLength <= 1e-6f) return 0f
        val wrapped = time % maxLength
        return if (wrapped < 0f) wrapped + maxLength else wrapped
    }

    /**
     * Gives the shortest distance between two times. With looping, the way round the end also
     * counts, so 0.1 and 1.9 in a clip of length 2 are 0.2 apart, not 1.8.
     */
    private fun markerTimeDistance(a: Float, b: Float, maxLength: Float, looping: Boolean): Float {
        val directDistance = abs(a - b)
        return if (looping) {
            min(directDistance, maxLength - directDistance)
        } else {
            directDistance
        }
    }

    /**
     * Distance from [from] to [to] in the direction the play cursor is travelling. Returns
     * null when [to] can only be reached by wrapping around and the animation does not loop.
     */
    private fun markerTimeDistanceDirected(
        from: Float,
        to: Float,
        maxLength: Float,
        looping: Boolean,
        forward: Boolean,
    ): Float? = if (forward) {
        // Forward example, looping with length 2: from 1.8 to 0.3 gives 2 - 1.8 + 0.3 = 0.5.
        when {
            to >= from -> to - from
            looping -> maxLength - from + to
            else -> null
        }
    } else {
        // Backward example, looping with length 2: from 0.3 to 1.8 gives 0.3 + (2 - 1.8) = 0.5.
        // Without looping, a target above from cannot be reached and gives null.
        when {
            to <= from -> from - to
            looping -> from + (maxLength - to)
            else -> null
        }
    }

    /**
     * authoredIndex is the marker's position in the caller's unsorted syncMarkers list, kept so
     * that sorted entries can be matched back to authored markers.
     */
    private data class IndexedMarker(
        val authoredIndex: Int,
        val marker: AnimationSyncMarker,
    )

    /**
     * Holds two markers that are adjacent in sorted time order, or last-to-first when looping, and
     * bound one segment.
     */
    private data class MarkerSegment(
        val previous: IndexedMarker,
        val next: IndexedMarker,
    )
}
