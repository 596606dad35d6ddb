package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionAnimationSegment

// Orders action segments by their start time.
class ActionDetailsComparator : Comparator<ActionAnimationSegment> {
    /**
     * Segments with equal start times compare as 0, so their relative order depends on the sort's
     * stability.
     */
    override fun compare(a: ActionAnimationSegment, b: ActionAnimationSegment): Int =
        compareValues(a.startTime, b.startTime)
}
