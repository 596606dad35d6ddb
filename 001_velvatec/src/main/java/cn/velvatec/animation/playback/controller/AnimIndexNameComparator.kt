/*
 * Orders playback instances by the wrapped comparator and, only on a tie, by the natural order of
 * their animIndex names.
 */
package cn.velvatec.animation.playback.controller

/** 先按 [thisThenBy] 排序，再按动画名。 */
internal class AnimIndexNameComparator(
    private val thisThenBy: Comparator<AnimationPlaybackInstance>,
) : Comparator<AnimationPlaybackInstance> {
    override fun compare(a: AnimationPlaybackInstance, b: AnimationPlaybackInstance): Int {
        val p = thisThenBy.compare(a, b)
        if (p != 0) return p
        return compareValues(a.animIndex.name, b.animIndex.name)
    }
}
