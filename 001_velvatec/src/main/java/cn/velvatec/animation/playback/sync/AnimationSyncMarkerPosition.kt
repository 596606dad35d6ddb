package cn.velvatec.animation.playback.sync

/**
 * Sync marker positioning result.
 *
 * Contains the previous and next sync marker names surrounding the current normalized time,
 * their indices in the sync markers list, and the normalized position between them.
 *
 * @param previousMarkerName   Previous sync marker name (null if none found)
 * @param nextMarkerName       Next sync marker name (null if none found)
 * @param positionBetweenMarkers  Normalized position [0,1] between prev and next markers
 * @param previousMarkerIndex  Index of previous marker in sync markers list (-2 by default)
 * @param nextMarkerIndex      Index of next marker in sync markers list (-2 by default)
 */
data class AnimationSyncMarkerPosition(
    val previousMarkerName: String? = null,
    val nextMarkerName: String? = null,
    val positionBetweenMarkers: Float = 0.0f,
    val previousMarkerIndex: Int = -2,
    val nextMarkerIndex: Int = -2
) {
    /**
     * Whether previous and next markers are both present.
     */
    val isValid: Boolean
        get() = previousMarkerName != null && nextMarkerName != null

    /**
     * Whether at least one of the previous and next markers is present.
     */
    fun hasMarkerBoundary(): Boolean {
        // True when only one side is found, e.g. before the first marker or after the last, where
        // isValid is false.
        return previousMarkerName != null || nextMarkerName != null
    }

    override fun toString(): String {
        return "AnimationSyncMarkerPosition(prev='$previousMarkerName'@$previousMarkerIndex, " +
            "next='$nextMarkerName'@$nextMarkerIndex, pos=$positionBetweenMarkers)"
    }

    /**
     * The -2 index default marks "not found"; callers should test the names or isValid rather than
     * compare indices against -1.
     */
    companion object {
        /**
         * Default value representing no sync markers found.
         */
        val INVALID = AnimationSyncMarkerPosition()

        /**
         * Create position from normalized time alone.
         */
        fun fromNormalizedTime(normalizedTime: Float): AnimationSyncMarkerPosition {
            // No marker names or indices are set, so the result is never valid; e.g. 1.4 is stored
            // as 1.0 and -0.2 as 0.0.
            return AnimationSyncMarkerPosition(
                positionBetweenMarkers = normalizedTime.coerceIn(0f, 1f)
            )
        }
    }
}
