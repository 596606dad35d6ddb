/*
 * Orders ModelIndex entries by the natural ordering of their displayName.
 */
package cn.velvatec.ui.blueprint

import cn.velvatec.model.ModelIndex

import kotlin.comparisons.compareValues

class TypedDetailsDisplayNameComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val first = a as ModelIndex
        val second = b as ModelIndex
        // compareValues puts a null name before any non-null one.
        return compareValues(first.displayName, second.displayName)
    }
}
