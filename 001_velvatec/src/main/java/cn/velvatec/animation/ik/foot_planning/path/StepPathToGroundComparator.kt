/*
 * Orders profile points by ascending s, so equal s values compare as zero and keep their relative
 * order in a stable sort.
 */
package cn.velvatec.animation.ik.foot_planning.path

import kotlin.comparisons.compareValues

class StepPathToGroundComparator : Comparator<PredictIkPathSampler.ProfilePoint> {
    override fun compare(a: PredictIkPathSampler.ProfilePoint, b: PredictIkPathSampler.ProfilePoint): Int {
        return compareValues(a.s, b.s)
    }
}
