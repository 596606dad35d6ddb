/*
 * Keeps the base comparator's order and, only on a tie, puts heavier node weights first, so 0.8
 * sorts before 0.3; tied values that are not NodeInstance make the cast throw.
 */
package cn.velvatec.animation_graph.instance

import kotlin.comparisons.compareValues

public class NodesThenByHeaviestWeight<T>(
    private val base: Comparator<T>,
) : Comparator<T> {
    
    override public fun compare(a: T, b: T): Int {
        val previousCompare = base.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((b as NodeInstance).weight, (a as NodeInstance).weight)
    }
}
