/*
 * Orders by the wrapped comparator first; only ties fall back to natural string order, casting
 * both values to String.
 */
package cn.velvatec.ui.npc

class AllPackageIdsComparator<T>(private val thisThenBy: Comparator<in T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = thisThenBy.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            compareValues(a as String, b as String)
        }
    }
}
