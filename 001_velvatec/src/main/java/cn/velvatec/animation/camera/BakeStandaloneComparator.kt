/*
 * Orders CameraTrackSample objects by ascending time; other element types fail the cast.
 */
package cn.velvatec.animation.camera

import kotlin.comparisons.compareValues

internal class BakeStandaloneComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as CameraTrackSample).time, (b as CameraTrackSample).time)

}
