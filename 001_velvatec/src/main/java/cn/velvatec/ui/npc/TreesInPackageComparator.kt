/*
 * Orders by the wrapped comparator first; ties are broken by comparing the screen's short tree ids
 * of both values, which must be strings.
 */
package cn.velvatec.ui.npc

class TreesInPackageComparator<T>(
    private val thisThenBy: Comparator<in T>,
    private val screen: NpcBindingEditorScreen,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = thisThenBy.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            compareValues(screen.shortStateTreeId(a as String), screen.shortStateTreeId(b as String))
        }
    }
}
