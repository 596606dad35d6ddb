package cn.velvatec.action.runtime.timeline

/**
 * What the timeline plays at one time: the segment, the time within its source animation, and
 * whether the time lies past the segment's end, holding its last frame.
 */
data class ActionAnimationSequenceSample(
    val segment: ActionAnimationSequenceSegment,
    val animationTime: Double,
    val isTransitionTail: Boolean,
) {
    /** The time within the source animation, under the name the playback readers use. */
    val localTime: Double get() = animationTime
}
