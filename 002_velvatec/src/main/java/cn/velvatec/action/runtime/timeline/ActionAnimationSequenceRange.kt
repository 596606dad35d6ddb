package cn.velvatec.action.runtime.timeline

/**
 * A stretch of one segment's source animation passed within one cycle, from one local time to
 * another.
 */
data class ActionAnimationSequenceRange(
    val segment: ActionAnimationSequenceSegment,
    val fromLocalTime: Double,
    val toLocalTime: Double,
    val cycle: Long,
)
