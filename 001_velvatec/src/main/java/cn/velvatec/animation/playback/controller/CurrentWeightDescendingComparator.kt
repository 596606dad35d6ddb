/*
 * Wraps another comparator and breaks its ties by currentWeight, highest first, because the
 * arguments are compared as b against a.
 */
package cn.velvatec.animation.playback.controller

/** 先 [thisThenByDescending]，再按当前权重降序。 */
internal class CurrentWeightDescendingComparator(
    private val thisThenByDescending: Comparator<AnimationPlaybackInstance>,
) : Comparator<AnimationPlaybackInstance> {
    override fun compare(a: AnimationPlaybackInstance, b: AnimationPlaybackInstance): Int {
        val p = thisThenByDescending.compare(a, b)
        if (p != 0) return p
        return compareValues(b.currentWeight, a.currentWeight)
    }
}
