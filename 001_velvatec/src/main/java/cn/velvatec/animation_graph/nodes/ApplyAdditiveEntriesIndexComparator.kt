/*
 * Orders mixer entries by the wrapped comparator first and, only when it reports a tie, by each
 * entry's configured index in ascending order.
 */
package cn.velvatec.animation_graph.nodes

class ApplyAdditiveEntriesIndexComparator<T>(
    private val previousComparator: Comparator<LayerMixerNode.EntryInput>,
) : Comparator<LayerMixerNode.EntryInput> {
    override fun compare(a: LayerMixerNode.EntryInput, b: LayerMixerNode.EntryInput): Int {
        val previousCompare = previousComparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.config.index, b.config.index)
    }
}
