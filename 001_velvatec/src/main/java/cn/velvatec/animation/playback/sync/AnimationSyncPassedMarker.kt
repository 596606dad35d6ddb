package cn.velvatec.animation.playback.sync

/**
 * A marker passed during one tick, with the time delta at which
 * the marker was passed.
 *
 * @property markerName Passed marker name
 * @property deltaTimeWhenPassed Delta time when the marker was passed
 * @property markerIndex Index of the marker in the player's marker array
 */
data class AnimationSyncPassedMarker(
    val markerName: String,
    val deltaTimeWhenPassed: Float,
    val markerIndex: Int = -2,
) {
    /**
     * The default markerIndex of -2 matches MarkerPair.UNINITIALIZED and marks a passed marker
     * with no index recorded.
     */
    override fun toString(): String =
        "AnimationSyncPassedMarker(markerName=$markerName, " +
            "deltaTimeWhenPassed=$deltaTimeWhenPassed, markerIndex=$markerIndex)"
}
