/*
 * Orders profile points by ascending s, so sorting a list with it arranges the points along s.
 */
package cn.velvatec.animation.ik.foot_planning.path

import kotlin.comparisons.compareValues

class StepPathComparator : Comparator<PredictIkPathSampler.ProfilePoint> {
    override fun compare(a: PredictIkPathSampler.ProfilePoint, b: PredictIkPathSampler.ProfilePoint): Int {
        return compareValues(a.s, b.s)
    }
}
