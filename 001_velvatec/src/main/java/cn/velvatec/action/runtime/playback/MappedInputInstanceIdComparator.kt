/*
 * A chained comparator link: when the previous comparator ties, candidates order by the text form
 * of their instance id value, giving a deterministic tie-break.
 */
package cn.velvatec.action.runtime.playback

import cn.velvatec.action.runtime.playback.ActionPlaybackManager.MappedInputCandidate

private class MappedInputInstanceIdComparator(
    private val previous: Comparator<MappedInputCandidate>
) : Comparator<MappedInputCandidate> {
    override fun compare(a: MappedInputCandidate, b: MappedInputCandidate): Int {
        val compared = previous.compare(a, b)
        return if (compared != 0) compared else compareValues(a.instanceId.value.toString(), b.instanceId.value.toString())
    }
}
