/*
 * Orders map entries by Long value, descending: passing b before a puts the largest value first.
 */
package cn.velvatec.animation_graph.integration

private class GraphAnimationControllerLogPostWarmupFrameComparator :
    Comparator<Map.Entry<*, Long>> {
    override fun compare(a: Map.Entry<*, Long>, b: Map.Entry<*, Long>): Int {
        return compareValues(b.value, a.value)
    }
}
