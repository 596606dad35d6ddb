/*
 * Aligns the playback times of weighted blend-space samples so that they stay in step, and keeps
 * no state between calls. alignTimes drops light samples and picks a leader. It first tries marker
 * sync: it finds the leader's position among the marker names shared by the samples, then maps
 * that position onto each follower's markers. If no marker position is found, it falls back to the
 * leader's normalized time. When no sample has markers, it scales the leader's normalized time
 * onto each follower's length instead. Results key new times by sample id, and the leader's own
 * time is never included.
 */
package cn.velvatec.animation_graph.util

import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.sync.AnimationSyncMarker
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerMath
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerPosition

object BlendSpaceSampleTimeSync {
    enum class SyncMode {
        LENGTH,
        MARKER,
    }

    /**
     * id is the key used in AlignResult.newTimes; uniqueMarkerNames drives the shared-name
     * intersection, while markers feeds the position math.
     */
    data class Sample(
        val id: Int,
        val weight: Float,
        val loop: AnimationLoop,
        val length: Float,
        val currentTime: Float,
        val markers: List<AnimationSyncMarker>,
        val uniqueMarkerNames: Set<String>,
    )

    /**
     * newTimes holds only followers that were given a time; leaderMarkerPosition is set only when
     * marker sync succeeds.
     */
    data class AlignResult(
        val leaderId: Int,
        val syncMode: SyncMode,
        val validMarkers: Set<String>,
        val leaderMarkerPosition: AnimationSyncMarkerPosition? = null,
        val newTimes: Map<Int, Float>,
    )

    fun alignTimes(
        samples: List<Sample>,
        weightThreshold: Float = 0.001f,
        preferredLeaderId: Int? = null,
    ): AlignResult? {
        /**
         * Samples at or below the threshold get no new time and cannot lead.
         */
        val active = samples
            .filter { it.weight > weightThreshold }
        if (active.size < 2) return null

        /**
         * A preferred id is used only if that sample is active; otherwise the heaviest sample
         * leads, and ties go to the lower id, so weights 0.6 on ids 3 and 1 pick id 1.
         */
        val lengthLeader = preferredLeaderId
            ?.let { id -> active.firstOrNull { it.id == id } }
            ?: active.sortedWith(compareByDescending<Sample> { it.weight }.thenBy { it.id }).first()
        /**
         * The negated comparison also rejects a NaN length, which keeps the division in the
         * length-sync branch from producing NaN or infinity.
         */
        if (!(lengthLeader.length > 1e-6f)) return null

        val markedSamples = active.filter(::hasMarkers)
        /**
         * The marker leader is chosen separately and may differ from the length leader when the
         * heaviest sample has no markers.
         */
        val markerLeader = selectMarkerLeader(active, preferredLeaderId)
        val validMarkers = when {
            markerLeader != null -> commonMarkerNames(markedSamples)
            else -> emptySet()
        }
        /**
         * validMarkers stays empty unless every marked sample shares at least two non-blank names.
         */
        if (markerLeader != null && validMarkers.isNotEmpty() && markerLeader.length > 1e-6f) {
            val leaderPos = AnimationSyncMarkerMath.computeMarkerPosition(
                syncMarkers = markerLeader.markers,
                validMarkers = validMarkers,
                currentTime = markerLeader.currentTime,
                maxLength = markerLeader.length,
                loop = markerLeader.loop,
            )
            if (leaderPos != null && leaderPos.isValid) {
                val markerLeaderNormalizedTime = (markerLeader.currentTime / markerLeader.length)
                    .coerceIn(0f, 1f)
                // In marker mode, followers without markers are left out of newTimes, so they keep
                // their current time.
                val newTimes = active
                    .filter { it.id != markerLeader.id }
                    .filter { hasMarkers(it) }
                    .mapNotNull { follower ->
                        if (!(follower.length > 1e-6f)) return@mapNotNull null

                        val markerTime = AnimationSyncMarkerMath.computeTimeFromMarkerPosition(
                            syncMarkers = follower.markers,
                            validMarkers = validMarkers,
                            markerPosition = leaderPos,
                            maxLength = follower.length,
                            loop = follower.loop,
                            referenceTime = follower.currentTime,
                        )
                        // Fall back to the leader's normalized time when markers can't place the follower
                        val newTime = markerTime
                            ?: lengthBasedTime(
                                loop = follower.loop,
                                normalizedTime = markerLeaderNormalizedTime,
                                length = follower.length,
                            )
                        follower.id to newTime
                    }
                    .toMap()

                return AlignResult(
                    leaderId = markerLeader.id,
                    syncMode = SyncMode.MARKER,
                    validMarkers = validMarkers,
                    leaderMarkerPosition = leaderPos,
                    newTimes = newTimes,
                )
            }
        }

        /**
         * Reached when some samples have markers but marker sync failed; it reports MARKER with no
         * new times rather than falling back to length sync, so no sample is moved.
         */
        if (markedSamples.isNotEmpty()) {
            return AlignResult(
                leaderId = markerLeader?.id ?: lengthLeader.id,
                syncMode = SyncMode.MARKER,
                validMarkers = emptySet(),
                newTimes = emptyMap(),
            )
        }

        /**
         * A leader at 0.5 s of 2.0 s gives 0.25, which places a looping 4.0 s follower at 1.0 s.
         */
        val normalizedTime = (lengthLeader.currentTime / lengthLeader.length).coerceIn(0f, 1f)
        val newTimes = active
            .filter { it.id != lengthLeader.id }
            .mapNotNull { follower ->
                if (!(follower.length > 1e-6f)) return@mapNotNull null
                follower.id to lengthBasedTime(
                    loop = follower.loop,
                    normalizedTime = normalizedTime,
                    length = follower.length,
                )
            }
            .toMap()
        return AlignResult(
            leaderId = lengthLeader.id,
            syncMode = SyncMode.LENGTH,
            validMarkers = emptySet(),
            newTimes = newTimes,
        )
    }

    private fun selectMarkerLeader(
        active: List<Sample>,
        preferredLeaderId: Int?,
    ): Sample? {
        // The preferred sample is accepted only if it is active and has markers; otherwise the
        // heaviest marked sample is used.
        preferredLeaderId?.let { preferredId ->
            active.firstOrNull { it.id == preferredId && hasMarkers(it) }?.let { return it }
        }
        return active
            .filter(::hasMarkers)
            .sortedWith(compareByDescending<Sample> { it.weight }.thenBy { it.id })
            .firstOrNull()
    }

    /**
     * Both lists must be non-empty, because position math uses markers and the intersection uses
     * names.
     */
    private fun hasMarkers(sample: Sample): Boolean =
        sample.markers.isNotEmpty() && sample.uniqueMarkerNames.isNotEmpty()

    // Marker names shared by all samples; fewer than two shared names counts as none
    private fun commonMarkerNames(markedSamples: List<Sample>): Set<String> {
        if (markedSamples.isEmpty()) return emptySet()
        // reduce is safe here because the empty case returned above; blank names are dropped
        // before intersecting.
        val common = markedSamples
            .map { sample -> sample.uniqueMarkerNames.filter { it.isNotBlank() }.toSet() }
            .reduce { acc, names -> acc.intersect(names) }
        return if (common.size >= 2) common else emptySet()
    }

    private fun lengthBasedTime(
        loop: AnimationLoop,
        normalizedTime: Float,
        length: Float,
    ): Float {
        val t = normalizedTime.coerceIn(0f, 1f)
        // The when has no else branch, so it must cover every AnimationLoop value; with t clamped
        // to 0..1, each branch yields a time from 0 to length.
        return when (loop) {
            AnimationLoop.TRUE -> t * length
            AnimationLoop.ONCE,
            AnimationLoop.HOLD_ON_LAST_FRAME,
            -> if (t < 1f) t * length else length
        }
    }
}
