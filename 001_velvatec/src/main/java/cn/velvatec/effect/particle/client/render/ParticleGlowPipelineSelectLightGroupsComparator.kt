/*
 * Sorts Map.Entry elements in ascending order by their Number value widened to Double, so Int and
 * Double values compare together.
 */
package cn.velvatec.effect.particle.client.render

import java.util.Comparator

import kotlin.comparisons.compareValues

class ParticleGlowPipelineSelectLightGroupsComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int {
        return compareValues(
            ((a as Map.Entry<*, *>).value as Number).toDouble(),
            ((b as Map.Entry<*, *>).value as Number).toDouble()
        )
    }
}
