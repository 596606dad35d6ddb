/*
 * Orders mixer entries by configured layer ascending, ignoring index and every other field.
 */
package cn.velvatec.animation_graph.nodes

class ApplyAdditiveEntriesLambdaLayerComparator<T> : Comparator<LayerMixerNode.EntryInput> {
    override fun compare(a: LayerMixerNode.EntryInput, b: LayerMixerNode.EntryInput): Int {
        return compareValues(a.config.layer, b.config.layer)
    }
}
