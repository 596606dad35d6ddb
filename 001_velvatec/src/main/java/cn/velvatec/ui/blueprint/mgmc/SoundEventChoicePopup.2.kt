package cn.velvatec.ui.blueprint.mgmc

import net.minecraft.resources.ResourceLocation

/**
 * Merges all three sources into a set, so an id in more than one appears once; unparsable local
 * strings are dropped; minecraft ids sort first.
 */
fun soundEventChoiceIds(
    registered: Iterable<ResourceLocation>,
    loaded: Iterable<ResourceLocation>,
    local: Iterable<String>,
): List<ResourceLocation> = buildSet {
    addAll(registered)
    addAll(loaded)
    local.mapNotNullTo(this, ResourceLocation::tryParse)
}.sortedWith(compareBy({ if (it.namespace == "minecraft") 0 else 1 }, { it.namespace }, { it.path }))
