/*
 * Sorts parameter list rows by the catalog rank of their group.
 */
package cn.velvatec.ui.blueprint

import cn.velvatec.tools.blueprint.client.AnimationGraphParameterCatalog
import kotlin.comparisons.compareValues

class ParameterListRowsComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Each row must be a non-null String, and it is passed straight to groupOrder as the group
        // name.
        val first = a as String
        val second = b as String
        return compareValues(AnimationGraphParameterCatalog.groupOrder(first), AnimationGraphParameterCatalog.groupOrder(second))
    }
}
