package cn.velvatec.animation.playback.sync

/**
 * Per-tick runtime marker-synchronisation state.
 *
 * @see AnimationSyncMarkerPosition
 */
data class AnimationSyncMarkerTickContext(
    /**
     * Set of validated marker names available for synchronisation.
     *
     * Empty = marker sync unavailable.
     */
    val validMarkers: Set<String> = DEFAULT_MARKER_NAMES,

    /**
     * Start-side marker position for this tick.
     */
    var markerSyncStartPosition: AnimationSyncMarkerPosition = AnimationSyncMarkerPosition.INVALID,

    /**
     * End-side marker position for this tick.
     */
    var markerSyncEndPosition: AnimationSyncMarkerPosition = AnimationSyncMarkerPosition.INVALID,

    /**
     * Markers passed by any player during this tick.
     *
     * Cleared by [resetMarkersPassedThisTick].
     */
    val markersPassedThisTick: MutableList<AnimationSyncPassedMarker> = mutableListOf(),
) {
    /** Whether marker synchronisation is available at all (has valid markers). */
    fun canUseMarkerSync(): Boolean = validMarkers.isNotEmpty()

    /** Whether the start marker position is usable for synchronisation. */
    val isMarkerSyncStartValid: Boolean get() = markerSyncStartPosition.isValid

    /** Whether the end marker position is usable for synchronisation. */
    val isMarkerSyncEndValid: Boolean get() = markerSyncEndPosition.isValid

    /**
     * Resets marker sync positions to invalid.
     */
    fun invalidateMarkerSync() {
        // Both sides are reset together so that neither side keeps a stale position from an
        // earlier tick.
        markerSyncStartPosition = AnimationSyncMarkerPosition.INVALID
        markerSyncEndPosition = AnimationSyncMarkerPosition.INVALID
    }

    /** Clears the list of markers passed this tick. */
    fun resetMarkersPassedThisTick() {
        // The list is cleared in place; any reference to it held elsewhere sees the empty list.
        markersPassedThisTick.clear()
    }

    /**
     * markersPassedThisTick is left out, so two contexts that print alike can still differ in
     * equality.
     */
    override fun toString(): String =
        "AnimationSyncMarkerTickContext(validMarkers=$validMarkers, " +
            "start=$markerSyncStartPosition, end=$markerSyncEndPosition)"

    companion object {
        /**
         * An empty default makes canUseMarkerSync false until valid markers are supplied.
         */
        val DEFAULT_MARKER_NAMES: Set<String> = emptySet()

        /** Intersection of [markerNameSets]. */
        fun computeValidMarkers(markerNameSets: List<Set<String>>): Set<String> {
            // No sets means no shared marker names, so marker sync is unavailable.
            if (markerNameSets.isEmpty()) return emptySet()
            // A single set is returned as it is, without a copy.
            if (markerNameSets.size == 1) return markerNameSets[0]
            // Only names present in every set survive; for example {a,b,c} and {b,c,d} give {b,c}.
            // An empty set anywhere makes the result empty, which turns marker sync off.
            return markerNameSets.reduce { acc, set -> acc intersect set }
        }
    }
}
