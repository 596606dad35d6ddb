/*
 * Sorts CameraAnimationJsonParser keyframes by time, earliest first; other element types throw
 * ClassCastException.
 */
package cn.velvatec.animation.camera

import kotlin.comparisons.compareValues

class ParseRawChannelsComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (a as CameraAnimationJsonParser.Keyframe).time,
        (b as CameraAnimationJsonParser.Keyframe).time
    )
}
