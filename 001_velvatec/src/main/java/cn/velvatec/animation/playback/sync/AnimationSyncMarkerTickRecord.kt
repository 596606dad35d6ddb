package cn.velvatec.animation.playback.sync

/**
 * Tracks a player's position relative to two reference markers during one tick.
 *
 * ## Position index reference
 *
 * Indices are 0-based within the player's own animation. Two virtual
 * indices are used for sentinel values:
 *
 * | Index                       | Meaning                               |
 * |-----------------------------|---------------------------------------|
 * | [MarkerPair.UNINITIALIZED]         | No marker data captured yet           |
 * | [MarkerPair.ANIMATION_BOUNDARY]    | Animation boundary instead of a real marker |
 */
data class AnimationSyncMarkerTickRecord(
    /**
     * The previous reference marker.
     */
    var previousMarker: MarkerPair = MarkerPair(),

    /**
     * The next reference marker.
     */
    var nextMarker: MarkerPair = MarkerPair(),
) {
    /**
     * Whether both markers were successfully captured for this tick.
     *
     * @param looping When `true`, only real marker indices (>= 0) are valid.
     *   When `false`, [MarkerPair.ANIMATION_BOUNDARY] indices are accepted as well.
     */
    fun isValid(looping: Boolean): Boolean {
        // With looping, an index must exceed ANIMATION_BOUNDARY (-1), so only real markers (0 and
        // up) pass; without looping, an index must exceed UNINITIALIZED (-2), so a boundary of -1
        // also counts. Both markers must pass.
        val threshold = if (looping) MarkerPair.ANIMATION_BOUNDARY else MarkerPair.UNINITIALIZED
        return previousMarker.markerIndex > threshold &&
            nextMarker.markerIndex > threshold
    }

    /**
     * Resets both markers to the uninitialized state.
     */
    fun reset() {
        // The existing pairs are reset in place, not replaced, so any caller holding them sees the
        // reset values.
        previousMarker.reset()
        nextMarker.reset()
    }

    /**
     * A marker index and the time to that marker.
     *
     * @property markerIndex 0-based index (>= 0) or a sentinel
     * @property timeToMarker Time to this marker
     */
    data class MarkerPair(
        var markerIndex: Int = UNINITIALIZED,
        var timeToMarker: Float = 0f,
    ) {

        /** Resets this pair to uninitialized state. */
        fun reset() {
            // Going back to -2 means isValid fails for this pair whether or not the record is
            // looping.
            markerIndex = UNINITIALIZED
            timeToMarker = 0f
        }

        override fun toString(): String = "MarkerPair(index=$markerIndex, timeToMarker=$timeToMarker)"

        /**
         * The sentinels are negative so they stay below every real 0-based index and can be
         * compared with >.
         */
        companion object {
            /** No marker data captured. */
            const val UNINITIALIZED = -2

            /**
             * An animation boundary instead of a real marker.
             */
            const val ANIMATION_BOUNDARY = -1
        }
    }

    override fun toString(): String =
        "AnimationSyncMarkerTickRecord(prev=$previousMarker, next=$nextMarker)"
}
