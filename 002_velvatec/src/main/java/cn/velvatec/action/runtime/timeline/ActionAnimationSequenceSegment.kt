package cn.velvatec.action.runtime.timeline

import java.util.UUID

/**
 * One segment of a resolved action timeline: it starts at startTime and lasts durationSeconds of
 * timeline time, playing its source animation at speedMultiplier.
 */
data class ActionAnimationSequenceSegment(
    val id: UUID,
    val animationName: String,
    val startTime: Double,
    val durationSeconds: Double,
    val speedMultiplier: Double,
) {
    /**
     * Timeline time, e.g. startTime 2.0, durationSeconds 1.5 and speedMultiplier 2.0 end at 3.5
     * and cover 3.0 source seconds.
     */
    val endTime: Double
        get() = startTime + durationSeconds

    val duration: Double
        get() = durationSeconds

    /** Length of the source animation this segment plays, in source seconds. */
    val sourceDuration: Double
        get() = durationSeconds * speedMultiplier
}
