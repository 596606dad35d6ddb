/*
 * Puts nodes that are active or weigh above 0.0001 first, because b is compared before a and false
 * sorts below true; all other nodes rank as equal.
 */
package cn.velvatec.animation_graph.instance

import kotlin.comparisons.compareValues

public class RelevantNodesFirstComparator<T> : Comparator<T> {
    
    override public fun compare(a: T, b: T): Int = compareValues((b as NodeInstance).let {
        it.isActive || it.weight > 0.0001f
    }, (a as NodeInstance).let {
        it.isActive || it.weight > 0.0001f
    })
}
