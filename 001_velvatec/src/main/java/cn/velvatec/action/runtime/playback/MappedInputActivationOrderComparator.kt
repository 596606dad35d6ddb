/*
 * A chained comparator link: when the previous comparator ties, the candidate with the higher
 * activation order sorts first, which is descending order.
 */
package cn.velvatec.action.runtime.playback

import cn.velvatec.action.runtime.playback.ActionPlaybackManager.MappedInputCandidate

private class MappedInputActivationOrderComparator(
    private val previous: Comparator<MappedInputCandidate>
) : Comparator<MappedInputCandidate> {
    override fun compare(a: MappedInputCandidate, b: MappedInputCandidate): Int {
        val compared = previous.compare(a, b)
        return if (compared != 0) compared else compareValues(b.activationOrder, a.activationOrder)
    }
}
