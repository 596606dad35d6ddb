/*
 * Builds the particle-id list for the choice popup, and the JvmName places these top-level
 * functions under that Java class name.
 */
@file:JvmName("SpawnEntityParticleChoicePopupKt")

package cn.velvatec.ui.blueprint.mgmc

import net.minecraft.resources.ResourceLocation

fun particleChoiceIds(
    source: String,
    vanilla: Iterable<ResourceLocation>,
    custom: Iterable<String>,
): List<ResourceLocation> {
    return if (source.equals("custom", ignoreCase = true)) {
        // Custom strings that tryParse rejects are dropped silently, then duplicates removed.
        custom.mapNotNull { ResourceLocation.tryParse(it) }.distinct().sortedWith(resourceLocationComparator)
    } else {
        vanilla.distinct().sortedWith(resourceLocationComparator)
    }
}

private val resourceLocationComparator = compareBy<ResourceLocation>({ it.namespace }, { it.path })
