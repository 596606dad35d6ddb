/*
 * Orders an action's section markers by time and answers questions about them: which section
 * covers a time, where playback jumps next, and how much time is left before the action ends.
 * nextTransition finds the next section boundary after a position. nextRedirect and
 * terminalRemaining call it repeatedly, moving a cursor to each transition's target. Targets set
 * through setNextSection override the marker's own next-section name.
 */
package cn.velvatec.action.runtime.timeline

import cn.velvatec.action.asset.ActionMarker
import cn.velvatec.action.asset.ActionSectionMarkers

internal class ActionSectionFlow(
    markers: List<ActionMarker>,
    private val animationSequence: ActionAnimationSequence? = null,
) {
    /**
     * Sections at the same time are ordered by their id text.
     */
    private val sections = markers
        .filter(ActionSectionMarkers::isSection)
        .sortedWith(compareBy<ActionMarker> { marker -> marker.time }.thenBy { marker -> marker.id.toString() })
    /**
     * If two sections normalize to the same name, the later one in sorted order wins.
     */
    private val sectionsByName = sections.associateBy { marker -> ActionSectionMarkers.normalizeName(marker.name) }
    private val runtimeNextSections = mutableMapOf<String, String>()

    fun timesByName(): Map<String, Double> = sectionsByName.mapValues { (_, marker) -> marker.time }

    fun timeByName(name: String): Double? = sectionsByName[ActionSectionMarkers.normalizeName(name)]?.time

    /**
     * Returns null before the first section. The epsilon lets a position a hair before a marker
     * count as inside it.
     */
    fun sectionNameAt(position: Double): String? = sections
        .lastOrNull { marker -> marker.time <= position + TIME_EPSILON }
        ?.name

    /**
     * Returns false and stores nothing unless both names are known sections. A later call for the
     * same source replaces the earlier target.
     */
    fun setNextSection(sourceName: String, targetName: String): Boolean {
        val source = ActionSectionMarkers.normalizeName(sourceName)
        val target = ActionSectionMarkers.normalizeName(targetName)
        return if (source in sectionsByName && target in sectionsByName) {
            runtimeNextSections[source] = target
            true
        } else {
            false
        }
    }

    /**
     * Sections that end at or before the position are skipped, so the first remaining candidate is
     * the next boundary. For example, with sections at 0, 2 and 5, length 8 and position 3, the
     * result has boundary 5 and target 5 and is not redirected. A last section with no configured
     * target produces nothing.
     */
    fun nextTransition(position: Double, animationLength: Double): ActionSectionTransition? = sections
        .indices
        .asSequence()
        .mapNotNull { index ->
            val current = sections[index]
            val next = sections.getOrNull(index + 1)
            val sectionEnd = next?.time ?: animationLength
            // An ending section stops at its segment end instead of jumping, and its target name
            // is empty.
            if (ActionSectionMarkers.endsAction(current)) {
                val boundary = directEndBoundary(current, sectionEnd, animationLength)
                if (boundary <= position + TIME_EPSILON) {
                    return@mapNotNull null
                }
                return@mapNotNull ActionSectionTransition(
                    boundaryTime = boundary,
                    targetTime = boundary,
                    sourceName = current.name,
                    targetName = "",
                    redirected = false,
                    endsAction = true,
                )
            }
            if (sectionEnd <= position + TIME_EPSILON) {
                return@mapNotNull null
            }

            val configuredTarget = runtimeNextSections[ActionSectionMarkers.normalizeName(current.name)]
                ?: ActionSectionMarkers.nextSectionName(current)
            val naturalTarget = sections.getOrNull(index + 1)
            // A blank target follows the natural order; a named but unknown target yields no transition.
            val target = (
                if (configuredTarget.isBlank()) naturalTarget
                else sectionsByName[ActionSectionMarkers.normalizeName(configuredTarget)]
                ) ?: return@mapNotNull null

            // A transition counts as redirected when its target is not the next section in order,
            // or when there is no next section.
            ActionSectionTransition(
                boundaryTime = sectionEnd,
                targetTime = target.time,
                sourceName = current.name,
                targetName = target.name,
                redirected = naturalTarget == null || target.id != naturalTarget.id,
            )
        }
        .firstOrNull()

    fun nextRedirect(position: Double, animationLength: Double): ActionSectionRedirect? {
        var cursor = position
        // The step limit of one more than the section count keeps cyclic flows from running
        // forever.
        repeat(sections.size + 1) {
            val transition = nextTransition(cursor, animationLength) ?: return null
            if (transition.endsAction) return null
            if (transition.redirected) {
                return ActionSectionRedirect(
                    boundaryTime = transition.boundaryTime,
                    targetTime = transition.targetTime,
                    sourceName = transition.sourceName,
                    targetName = transition.targetName,
                )
            }
            cursor = transition.targetTime
        }
        return null
    }

    private fun directEndBoundary(
        section: ActionMarker,
        naturalSectionEnd: Double,
        animationLength: Double,
    ): Double {
        val sequence = animationSequence ?: return naturalSectionEnd
        val segments = sequence.segments
        // The end is the smallest of the segment end, the next segment start, the animation length
        // and the natural end. If that value is not after the marker, the natural end is used
        // instead.
        val segmentIndex = segments.indexOfLast { segment -> segment.startTime <= section.time + TIME_EPSILON }
        val segment = segments.getOrNull(segmentIndex) ?: return naturalSectionEnd
        val nextSegmentStart = segments.getOrNull(segmentIndex + 1)?.startTime
        val actionEnd = minOf(segment.endTime, nextSegmentStart ?: segment.endTime, animationLength, naturalSectionEnd)
        return if (actionEnd > section.time + TIME_EPSILON) actionEnd else naturalSectionEnd
    }

    fun terminalRemaining(position: Double, animationLength: Double): Double? {
        if (!animationLength.isFinite() || animationLength < 0.0 || !position.isFinite()) return null
        var cursor = position.coerceIn(0.0, animationLength)
        var remaining = 0.0
        // A redirect edge seen twice means the flow loops without reaching an end.
        val visitedRedirects = mutableSetOf<Pair<String, String>>()
        // Example: section A at 0, section B at 4, length 10, position 1. A to B adds 3. B then
        // has no transition, so the remaining 6 is added, for a total of 9.
        repeat((sections.size + 1) * 2) {
            val transition = nextTransition(cursor, animationLength) ?: return remaining + (animationLength - cursor).coerceAtLeast(0.0)
            remaining += (transition.boundaryTime - cursor).coerceAtLeast(0.0)
            if (transition.endsAction) return remaining
            if (transition.redirected) {
                val edge = ActionSectionMarkers.normalizeName(transition.sourceName) to ActionSectionMarkers.normalizeName(transition.targetName)
                if (!visitedRedirects.add(edge)) return null
            }
            cursor = transition.targetTime.coerceIn(0.0, animationLength)
        }
        return null
    }

    private companion object {
        const val TIME_EPSILON = 1e-9
    }
}
