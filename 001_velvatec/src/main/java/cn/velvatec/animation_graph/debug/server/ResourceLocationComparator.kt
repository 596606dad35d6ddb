/*
 * Orders ResourceLocations lexicographically by their toString forms, so equal strings compare as
 * 0.
 */
package cn.velvatec.animation_graph.debug.server

import net.minecraft.resources.ResourceLocation

private class ResourceLocationComparator<T> : Comparator<ResourceLocation> {
    override fun compare(a: ResourceLocation, b: ResourceLocation): Int = compareValues(a.toString(), b.toString())
}
