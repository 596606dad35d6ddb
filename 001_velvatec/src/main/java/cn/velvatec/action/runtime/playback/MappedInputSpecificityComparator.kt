/*
 * A chained comparator link: when the previous comparator ties, the candidate whose match is more
 * specific sorts first, which is descending order.
 */
package cn.velvatec.action.runtime.playback

import cn.velvatec.action.runtime.playback.ActionPlaybackManager.MappedInputCandidate

private class MappedInputSpecificityComparator(
    private val previous: Comparator<MappedInputCandidate>
) : Comparator<MappedInputCandidate> {
    override fun compare(a: MappedInputCandidate, b: MappedInputCandidate): Int {
        val compared = previous.compare(a, b)
        return if (compared != 0) compared else compareValues(b.match.specificity, a.match.specificity)
    }
}
