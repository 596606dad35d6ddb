package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionMarker

/**
 * Orders markers by time ascending; any element that is not an ActionMarker throws
 * ClassCastException.
 */
private class ActionMarkerTimeComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as ActionMarker).time, (b as ActionMarker).time)
}
