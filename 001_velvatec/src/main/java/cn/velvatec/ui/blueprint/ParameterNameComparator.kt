/*
 * Falls back to plain string order only when the earlier comparator reports a tie.
 */
package cn.velvatec.ui.blueprint

private class ParameterNameComparator(
    private val previous: Comparator<String>
) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // The order is case-sensitive, so "Zeta" sorts before "alpha" because uppercase letters
        // have lower code points.
        return compareValues(a, b)
    }
}
