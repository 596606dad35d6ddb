/*
 * A chained comparator link: it defers to the previous comparator and breaks its ties by ascending
 * action id, so equal-ranked candidates order deterministically.
 */
package cn.velvatec.action.runtime.playback

import cn.velvatec.action.runtime.playback.ActionPlaybackManager.MappedInputCandidate

private class MappedInputActionIdComparator(
    private val previous: Comparator<MappedInputCandidate>
) : Comparator<MappedInputCandidate> {
    override fun compare(a: MappedInputCandidate, b: MappedInputCandidate): Int {
        val compared = previous.compare(a, b)
        return if (compared != 0) compared else compareValues(a.actionId, b.actionId)
    }
}
