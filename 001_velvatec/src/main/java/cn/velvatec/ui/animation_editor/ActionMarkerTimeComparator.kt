/*
 * Orders action markers by ascending time; markers with equal times compare as zero, so their
 * order is left to the sort.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionMarker

private class ActionMarkerTimeComparator : Comparator<ActionMarker> {
    override fun compare(a: ActionMarker, b: ActionMarker): Int {
        return compareValues(a.time, b.time)
    }
}
