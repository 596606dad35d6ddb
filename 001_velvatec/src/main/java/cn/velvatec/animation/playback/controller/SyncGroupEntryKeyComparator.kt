/*
 * Orders map entries by their string keys in natural, case-sensitive order.
 */
package cn.velvatec.animation.playback.controller

/** group 维度排序：键用 [compareValues]。 */
internal class SyncGroupEntryKeyComparator : Comparator<Map.Entry<String, *>> {
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int =
        compareValues(a.key, b.key)
}
