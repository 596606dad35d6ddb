/*
 * Puts instances whose sync group name equals the given name exactly before all others: false
 * sorts before true, and the arguments are swapped.
 */
package cn.velvatec.animation.playback.controller

/** 同组匹配名在前。 */
internal class SyncGroupMatchDescendingComparator(
    private val normalizedGroup: String,
) : Comparator<AnimationPlaybackInstance> {
    override fun compare(a: AnimationPlaybackInstance, b: AnimationPlaybackInstance): Int =
        compareValues(
            b.syncGroupName == normalizedGroup,
            a.syncGroupName == normalizedGroup,
        )
}
