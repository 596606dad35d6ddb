/*
 * Root of the comparator chain: orders candidates by match priority, highest first, with nothing
 * before it.
 */
package cn.velvatec.action.runtime.playback

import cn.velvatec.action.runtime.playback.ActionPlaybackManager.MappedInputCandidate

private class MappedInputPriorityComparator : Comparator<MappedInputCandidate> {
    override fun compare(a: MappedInputCandidate, b: MappedInputCandidate): Int =
        compareValues(b.match.priority, a.match.priority)
}
