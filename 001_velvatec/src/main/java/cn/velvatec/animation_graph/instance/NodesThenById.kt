/*
 * Keeps the base comparator's order and, only on a tie, sorts by ascending node id; tied values
 * that are not NodeInstance make the cast throw.
 */
package cn.velvatec.animation_graph.instance

import kotlin.comparisons.compareValues

public class NodesThenById<T>(
    private val base: Comparator<T>,
) : Comparator<T> {
    
    override public fun compare(a: T, b: T): Int {
        val previousCompare = base.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((a as NodeInstance).id, (b as NodeInstance).id)
    }
}
