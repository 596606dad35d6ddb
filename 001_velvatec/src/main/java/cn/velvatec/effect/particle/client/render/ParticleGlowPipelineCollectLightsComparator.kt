/*
 * Sorts Pair elements in ascending order by their Double second component; any other element type
 * fails its cast.
 */
package cn.velvatec.effect.particle.client.render

import java.util.Comparator

import kotlin.comparisons.compareValues

class ParticleGlowPipelineCollectLightsComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int {
        return compareValues((a as Pair<*, *>).second as Double, (b as Pair<*, *>).second as Double)
    }
}
