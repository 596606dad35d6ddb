/*
 * Orders map entries by the string form of their ResourceLocation keys, ignoring values, so
 * entries with equal keys compare as 0.
 */
package cn.velvatec.animation_graph.debug.server

import net.minecraft.resources.ResourceLocation

private class RouteEntryComparator<T> : Comparator<Map.Entry<ResourceLocation, T>> {
    override fun compare(a: Map.Entry<ResourceLocation, T>, b: Map.Entry<ResourceLocation, T>): Int {
        return compareValues(a.key.toString(), b.key.toString())
    }
}
